// Stand-in for the IDE host: a link (http/https URL) found in text.
package com.intellij.openapi.paths

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiPlainText
import com.intellij.psi.PsiReference

open class WebReference(override val element: PsiElement, override val rangeInElement: TextRange, val url: String) : PsiReference {
    constructor(element: PsiElement, range: TextRange) : this(element, range, range.substring(element.text))

    /**
     * Always null, while the platform's WebReference resolves to a synthetic element for the URL.
     */
    override fun resolve(): PsiElement? = null

    companion object {
        private val URL = Regex("""https?://[^\s"'<>()\[\]{}`]+""")

        /** Comments, plain text and string literals may hold links. */
        @JvmStatic
        fun isWebReferenceWorthy(element: PsiElement): Boolean =
            element is PsiComment || element is PsiPlainText || element is PsiLanguageInjectionHost

        /** The links in an element's text, as the host's URL reference provider finds them. */
        @JvmStatic
        fun findIn(element: PsiElement): List<WebReference> =
            URL.findAll(element.text).map {
                val url = it.value.trimEnd('.', ',', ';')
                WebReference(element, TextRange.from(it.range.first, url.length), url)
            }.toList()
    }
}
