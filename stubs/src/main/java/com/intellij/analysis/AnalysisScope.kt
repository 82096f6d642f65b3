// Stand-in for the IDE host: the scope of an analysis (here always the whole project).
package com.intellij.analysis

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

open class AnalysisScope(val project: Project) {
    fun containsModule(module: Module): Boolean = module.project == project
}
