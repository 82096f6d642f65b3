/*
 * Contract for turning a whole PSI file into PsiItem values.
 */
package org.jetbrains.security.plugin.codeInsight

import com.intellij.psi.PsiFile

interface PsiFileParser {
    fun parsePsiFile(psiFile: PsiFile): Collection<PsiItem>
}
