// Stand-in for the IDE host: global (whole-project) inspections, run headless by the launcher.
package com.intellij.codeInspection

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.reference.RefEntity
import com.intellij.codeInspection.reference.RefManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

abstract class GlobalInspectionTool : InspectionProfileEntry() {
    open fun isGraphNeeded(): Boolean = true
    /**
     * Empty in this stub, whereas the platform's default walks the RefManager's entities and
     * reports what checkElement returns for each.
     */
    open fun runInspection(scope: AnalysisScope, manager: InspectionManager, globalContext: GlobalInspectionContext,
                           problemDescriptionsProcessor: ProblemDescriptionsProcessor) {}
}

open class GlobalInspectionContext(val project: Project) {
    private val refManager = RefManager(project)
    fun getRefManager(): RefManager = refManager
}

/** Receives the problems of a global inspection, per reference entity (e.g. a module). */
fun interface ProblemDescriptionsProcessor {
    fun addProblemElement(refEntity: RefEntity?, vararg commonProblemDescriptors: CommonProblemDescriptor)
}

/** A problem on a module. */
class ModuleProblemDescriptor(description: String, val module: Module, fixes: Array<out QuickFix<*>>?) : CommonProblemDescriptorImpl(description, fixes)
