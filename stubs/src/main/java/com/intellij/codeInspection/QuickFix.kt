// Stand-in for the IDE host: problems found by inspections and their fixes, as plain objects.
package com.intellij.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.LightElement

interface QuickFix<D : CommonProblemDescriptor> {
    fun getFamilyName(): String
    fun getName(): String = getFamilyName()
    fun applyFix(project: Project, descriptor: D)
    fun startInWriteAction(): Boolean = true
}

interface LocalQuickFix : QuickFix<ProblemDescriptor>

enum class ProblemHighlightType {
    GENERIC_ERROR_OR_WARNING, LIKE_UNKNOWN_SYMBOL, LIKE_DEPRECATED, LIKE_UNUSED_SYMBOL, ERROR, WARNING,
    GENERIC_ERROR, INFO, WEAK_WARNING, INFORMATION, LIKE_MARKED_FOR_REMOVAL, POSSIBLE_PROBLEM
}

interface CommonProblemDescriptor {
    val descriptionTemplate: String
    val fixes: Array<out QuickFix<*>>?
}

interface ProblemDescriptor : CommonProblemDescriptor {
    val psiElement: PsiElement
    val startElement: PsiElement
    val textRangeInElement: TextRange?
    val highlightType: ProblemHighlightType
    val lineNumber: Int
}

/** A problem on a PSI element (or a range inside it), with its fixes. */
open class ProblemDescriptorBase(
    override val startElement: PsiElement,
    endElement: PsiElement,
    override val descriptionTemplate: String,
    override val fixes: Array<out LocalQuickFix>?,
    override val highlightType: ProblemHighlightType,
    isAfterEndOfLine: Boolean,
    override val textRangeInElement: TextRange?,
    showTooltip: Boolean,
    val isOnTheFly: Boolean,
) : ProblemDescriptor {
    /**
     * Always the start element here, because endElement is ignored; the platform returns the
     * common parent when the start and end elements differ.
     */
    override val psiElement: PsiElement get() = startElement

    /** 0-based line of the problem's start. */
    override val lineNumber: Int
        get() = (psiElement as? LightElement)?.let { it.line - 1 + (textRangeInElement?.let { r -> it.text.substring(0, r.startOffset).count { c -> c == '\n' } } ?: 0) } ?: 0

    override fun toString() = descriptionTemplate
}

/** A problem with no place in a file (e.g. on a module, from a global inspection). */
open class CommonProblemDescriptorImpl(override val descriptionTemplate: String, override val fixes: Array<out QuickFix<*>>?) : CommonProblemDescriptor {
    override fun toString() = descriptionTemplate
}

/** Collects the problems a local inspection's visitor registers for one file. */
open class ProblemsHolder(val manager: InspectionManager, val file: PsiFile, val isOnTheFly: Boolean) {
    private val problems = mutableListOf<ProblemDescriptor>()
    val project: Project get() = manager.project
    val results: List<ProblemDescriptor> get() = problems

    /**
     * Stores the descriptor as given, while the platform's holder first checks that its element
     * lies in the holder's file.
     */
    fun registerProblem(problem: ProblemDescriptor) { problems.add(problem) }

    fun registerProblem(element: PsiElement, description: String, vararg fixes: LocalQuickFix) =
        registerProblem(element, description, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, *fixes)

    fun registerProblem(element: PsiElement, description: String, highlightType: ProblemHighlightType, vararg fixes: LocalQuickFix) =
        registerProblem(manager.createProblemDescriptor(element, description, isOnTheFly, arrayOf(*fixes), highlightType))

    fun registerProblem(element: PsiElement, range: TextRange?, description: String, vararg fixes: LocalQuickFix) =
        registerProblem(ProblemDescriptorBase(element, element, description, arrayOf(*fixes), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, false, range, true, isOnTheFly))
}
