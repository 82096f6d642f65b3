/*
 * Collects the web references on an element as PsiItems carrying each URL, its range inside the
 * element, and the element the reference belongs to.
 */
package org.jetbrains.security.plugin.codeInsight.common

import com.intellij.model.psi.PsiSymbolReference
import com.intellij.openapi.paths.WebReference
import com.intellij.psi.PsiElement
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

/**
 * Extracts Web References (links) from the provided [PsiElement].
 */
class WebReferencePsiParser : PsiParser {
  /**
   * A reference is kept only when its source text equals the URL, so one whose URL differs from
   * the text it covers, such as through an escape sequence, is dropped.
   */
  override fun parsePsi(psiElement: PsiElement): List<PsiItem>? =
    psiElement.references.filterIsInstance<WebReference>()
      .filter { PsiSymbolReference.getReferenceText(it) == it.url } // does not accept string content changes.
      .map { PsiItem(it.url, it.rangeInElement, it.element) }

  /**
   * Eligibility is left to the platform's web reference check.
   */
  override fun accept(psiElement: PsiElement): Boolean =
    WebReference.isWebReferenceWorthy(psiElement)
}
