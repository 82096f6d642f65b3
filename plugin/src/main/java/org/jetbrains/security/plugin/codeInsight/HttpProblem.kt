/*
 * Describes one flagged URL as a weak warning whose text comes from the inspection.template bundle
 * entry with the URL filled in.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptorBase
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * The same element serves as start and end. A null range covers the whole element, and the fixes
 * are offered in the order given.
 */
class HttpProblem(psiElement: PsiElement,
                  rangeInElement: TextRange? = null,
                  url: String,
                  vararg quickFix: LocalQuickFix) : ProblemDescriptorBase(
        psiElement, psiElement,
        ResourceBundle.message("inspection.template", url),
        quickFix,
        ProblemHighlightType.WEAK_WARNING, false, rangeInElement, true, true)
