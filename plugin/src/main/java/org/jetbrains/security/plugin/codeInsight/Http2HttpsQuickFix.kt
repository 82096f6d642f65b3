/*
 * Rewrites the flagged URL to its https form inside the PSI element the problem points at. The
 * edit goes through the element's manipulator, so any language with a registered manipulator can
 * be changed. If the problem carries a range, only that range is replaced.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.codeInsight.intention.FileModifier
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.psi.ElementManipulators

open class Http2HttpsQuickFix(private val httpUrl: String) : LocalQuickFix {
    /**
     * Marks the logger as safe to share with the preview copy of this fix.
     */
    @FileModifier.SafeFieldForPreview
    private val log = Logger.getInstance(Http2HttpsQuickFix::class.java)

    override fun getFamilyName(): String {
        return "Change Prefix To HTTPS"
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val psiElement = descriptor.psiElement
        val resultUrl = httpUrl.replaceFirst("http://", "https://")
        val manipulator = ElementManipulators.getManipulator(psiElement)
        // Without a manipulator the element cannot be edited, so the fix logs a warning and makes
        // no change.
        if (manipulator == null) {
            log.warn("No Manipulator for $psiElement, language:${psiElement.language}")
            return
        }
        val textRange = descriptor.textRangeInElement
        if (textRange != null) {
            // Replaces just the flagged slice of the element's text with resultUrl and keeps the
            // rest of the element.
            ElementManipulators.handleContentChange(psiElement, descriptor.textRangeInElement, resultUrl)
        } else {
            ElementManipulators.handleContentChange(psiElement, resultUrl)
        }
    }
}
