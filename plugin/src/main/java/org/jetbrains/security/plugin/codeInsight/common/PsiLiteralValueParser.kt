/*
 * Turns a literal element whose value is a String into at most one PsiItem with no range; numbers,
 * booleans and other elements give an empty list.
 */
package org.jetbrains.security.plugin.codeInsight.common

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLiteralValue
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

class PsiLiteralValueParser : PsiParser {
  override fun parsePsi(psiElement: PsiElement): List<PsiItem>? {
    // listOfNotNull turns a null from the chain into an empty list, so this never returns null.
    return listOfNotNull(
      (psiElement as? PsiLiteralValue)
        ?.let { it.value as? String }
        ?.let { PsiItem(it, null, psiElement) }
    )
  }

  /**
   * Checks only the type, so a numeric literal is accepted here but parsePsi returns nothing for
   * it.
   */
  override fun accept(psiElement: PsiElement): Boolean = psiElement is PsiLiteralValue
}
