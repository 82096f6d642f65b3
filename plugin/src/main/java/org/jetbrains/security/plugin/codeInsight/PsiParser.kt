/*
 * Per-language extension that extracts PsiItems from a PSI element. Implementations register under
 * EP_NAME and are found by language through PsiParserProvider.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.util.KeyedLazyInstance

interface PsiParser {
    /**
     * Returning null or an empty list both mean nothing was found.
     */
    fun parsePsi(psiElement: PsiElement): List<PsiItem>?
    fun accept(psiElement: PsiElement) = psiElement !is PsiComment

    companion object {
        val EP_NAME: ExtensionPointName<KeyedLazyInstance<PsiParser>> =
                ExtensionPointName.create<KeyedLazyInstance<PsiParser>>("org.jetbrains.security.psiParser")
    }
}
