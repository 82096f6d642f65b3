/*
 * Takes the raw text of a Markdown link destination element as one PsiItem with no range; any
 * other element gives an empty list.
 */
package org.jetbrains.security.plugin.codeInsight.markdown

import com.intellij.psi.PsiElement
import org.intellij.plugins.markdown.lang.psi.impl.MarkdownLinkDestinationImpl
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

class MarkdownPsiParser : PsiParser {
  override fun parsePsi(psiElement: PsiElement): List<PsiItem> {
    // The text is used as written, without unescaping.
    return (psiElement as? MarkdownLinkDestinationImpl)?.let { link ->
      link.text.let { linkValue -> listOf(PsiItem(linkValue, null, link)) }
    } ?: listOf()
  }
}
