/*
 * Turns a PHP string literal into one PsiItem holding its contents and the value range inside the
 * literal; any other element gives an empty list.
 */
package org.jetbrains.security.plugin.codeInsight.php

import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

class PhpPsiParser: PsiParser {
  override fun parsePsi(psiElement: PsiElement): List<PsiItem> {
    // Unlike the JSON parser, the contents are taken whole, with no fragment split or escape
    // check.
    return (psiElement as? StringLiteralExpression)?.let { phpStringLiteral ->
      phpStringLiteral.contents.let { value ->
        phpStringLiteral.valueRange.let { textRange ->
          listOf(PsiItem(value, textRange, phpStringLiteral))
        }
      }
    } ?: listOf()
  }
}
