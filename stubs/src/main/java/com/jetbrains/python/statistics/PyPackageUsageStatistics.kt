// Stand-in for the host's Python support: the project's modules, as an extension.
package com.jetbrains.python.statistics

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

val Project.modules: Array<Module> get() = ModuleManager.getInstance(this).modules
