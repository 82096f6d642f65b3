// Stand-in for the IDE host: DOM over the light XML PSI (used by the Maven DOM stand-in).
package com.intellij.util.xml

import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlTag
import com.intellij.psi.xml.XmlText

/** An element: its start tag, its child elements and its own texts. */
class XmlNode(val tag: XmlTag) {
    val children = mutableListOf<XmlNode>()
    val texts = mutableListOf<XmlText>()

    companion object {
        /** The top-level elements of a run of tags and texts. */
        fun tree(elements: Array<PsiElement>): List<XmlNode> {
            val roots = mutableListOf<XmlNode>()
            val open = ArrayDeque<XmlNode>()
            for (e in elements) when {
                e is XmlTag && e.text.startsWith("</") -> open.removeLastOrNull()
                e is XmlTag -> XmlNode(e).let { n ->
                    (open.lastOrNull()?.children ?: roots).add(n)
                    if (!e.text.endsWith("/>")) open.addLast(n)
                }
                e is XmlText -> open.lastOrNull()?.texts?.add(e)
            }
            return roots
        }
    }
}

/** A DOM element wraps the element it was read from (null when the tag is absent). */
open class DomElement(protected val node: XmlNode?) {
    /** The element's start tag. */
    val xmlTag: XmlTag? get() = node?.tag

    protected fun sub(name: String): XmlNode? = node?.children?.firstOrNull { it.tag.name == name }

    protected fun subs(name: String): List<XmlNode> = node?.children?.filter { it.tag.name == name }.orEmpty()
}

/** An element holding a text value, e.g. `<version>1.0</version>`. */
class GenericDomValue<T>(node: XmlNode?) : DomElement(node) {
    /** Setting it rewrites the element's text in the file (the element must have a text). */
    var stringValue: String?
        get() = node?.texts?.joinToString("") { it.value }?.trim()?.ifEmpty { null }
        set(value) {
            // Where the element has no text (an absent or empty tag), this stub throws instead of
            // writing, unlike the IDE's DOM, which creates the missing tag when a value is set.
            ElementManipulators.handleContentChange(node?.texts?.firstOrNull() ?: error("No text in $xmlTag"), value.orEmpty())
        }
}
