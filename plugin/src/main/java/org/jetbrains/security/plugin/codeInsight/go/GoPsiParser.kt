/*
 * Wraps a Go string literal's decoded text in one PsiItem with no range; for any other element
 * parsePsi returns null, not an empty list.
 */
package org.jetbrains.security.plugin.codeInsight.go

import com.goide.psi.GoStringLiteral
import com.intellij.psi.PsiElement
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

class GoPsiParser : PsiParser {
  override fun parsePsi(psiElement: PsiElement): List<PsiItem>? {
    return (psiElement as? GoStringLiteral)
      ?.let { goStringLiteral -> listOf(PsiItem(goStringLiteral.decodedText, null, psiElement)) }
  }
}
