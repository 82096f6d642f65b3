/*
 * Splits a JSON string literal into its text fragments and returns one PsiItem, with the
 * fragment's own range, for each fragment kept; other elements give an empty list.
 */
package org.jetbrains.security.plugin.codeInsight.json

import com.intellij.json.psi.JsonStringLiteral
import com.intellij.psi.PsiElement
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

class JsonPsiParser : PsiParser {
  override fun parsePsi(psiElement: PsiElement): List<PsiItem> {
    return if (psiElement is JsonStringLiteral) {
      // An escape such as \n covers two source characters but decodes to one, so the length check
      // and backslash check drop it.
      psiElement.textFragments.mapNotNull { (range, value) ->
        if (range.length == value.length && !value.startsWith("\\")) {
          PsiItem(value, range, psiElement)
        } else {
          // not supported
          null
        }
      }
    } else {
      emptyList()
    }
  }
}
