// Stand-in for the IDE host: a reference from a range of an element's text.
package com.intellij.model.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/**
 * Unlike the platform interface, it declares no resolveReference.
 */
interface PsiSymbolReference {
    val element: PsiElement
    val rangeInElement: TextRange

    companion object {
        /** The referencing text: the reference's range cut from its element's text. */
        @JvmStatic
        fun getReferenceText(reference: PsiSymbolReference): String = reference.rangeInElement.substring(reference.element.text)
    }
}
