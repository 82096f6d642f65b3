// Stand-in for the IDE host: local and global inspections (registered in plugin.xml).
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import javax.swing.JComponent

abstract class InspectionProfileEntry {
    /** Set from plugin.xml's shortName (else the class name without "Inspection"). */
    var registeredShortName: String? = null
    /** plugin.xml's language: the tool runs only on files of that language. */
    var registeredLanguage: String? = null

    open fun getShortName(): String = registeredShortName ?: javaClass.simpleName.removeSuffix("Inspection")
    open fun createOptionsPanel(): JComponent? = null
}

abstract class LocalInspectionTool : InspectionProfileEntry() {
    /**
     * This default reports nothing in the stub, while the platform's default visitor reports the
     * results of checkFile on each file.
     */
    open fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = PsiElementVisitor.EMPTY_VISITOR
}

open class InspectionManager(val project: Project) {
    fun createProblemDescriptor(element: PsiElement, description: String, onTheFly: Boolean, fixes: Array<out LocalQuickFix>?, highlightType: ProblemHighlightType): ProblemDescriptor =
        ProblemDescriptorBase(element, element, description, fixes, highlightType, false, null, true, onTheFly)

    fun createProblemDescriptor(element: PsiElement, range: TextRange?, description: String, highlightType: ProblemHighlightType, onTheFly: Boolean, vararg fixes: LocalQuickFix): ProblemDescriptor =
        ProblemDescriptorBase(element, element, description, arrayOf(*fixes), highlightType, false, range, true, onTheFly)

    fun createProblemDescriptor(description: String, module: com.intellij.openapi.module.Module, vararg fixes: QuickFix<*>): ModuleProblemDescriptor =
        ModuleProblemDescriptor(description, module, arrayOf(*fixes))

    fun createProblemDescriptor(description: String, vararg fixes: QuickFix<*>): CommonProblemDescriptor =
        CommonProblemDescriptorImpl(description, arrayOf(*fixes))

    /** Runs [tool]'s visitor over [file] and every element in it. */
    fun runLocalInspection(tool: LocalInspectionTool, file: PsiFile, onTheFly: Boolean = false): List<ProblemDescriptor> {
        val holder = ProblemsHolder(this, file, onTheFly)
        val visitor = tool.buildVisitor(holder, onTheFly)
        fun visit(e: PsiElement) {
            e.accept(visitor)
            e.children.forEach { visit(it) }
        }
        visit(file)
        return holder.results
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): InspectionManager = project.getService(InspectionManager::class.java)
    }
}
