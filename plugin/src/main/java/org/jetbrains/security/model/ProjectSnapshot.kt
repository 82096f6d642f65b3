/*
 * Bundles a project with a list of modules, compared by value.
 */
package org.jetbrains.security.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

data class ProjectSnapshot(val project: Project, val modules: List<Module>)
