// Stand-in for the IDE host: changes the text of a light PSI element, which writes its file on disk.
package com.intellij.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.LightElement

interface ElementManipulator<T : PsiElement> {
    fun handleContentChange(element: T, range: TextRange, newContent: String): T?
    fun handleContentChange(element: T, newContent: String): T? = handleContentChange(element, getRangeInElement(element), newContent)
    fun getRangeInElement(element: T): TextRange
}

/** One manipulator for every light element: the value range is the element's own (e.g. inside quotes). */
object LightElementManipulator : ElementManipulator<PsiElement> {
    /**
     * Writes the new text straight to disk and returns the same element with its old range,
     * without a write action. The platform edits the PSI and returns the updated element.
     */
    override fun handleContentChange(element: PsiElement, range: TextRange, newContent: String): PsiElement? {
        val file = element.containingFile ?: return null
        val start = element.textRange.startOffset + range.startOffset
        val newText = TextRange(start, element.textRange.startOffset + range.endOffset).replace(file.text, newContent)
        file.virtualFile.setBinaryContent(newText.toByteArray(Charsets.UTF_8))
        return element
    }

    override fun getRangeInElement(element: PsiElement) = (element as LightElement).valueRange
}

object ElementManipulators {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : PsiElement> getManipulator(element: T): ElementManipulator<T>? =
        if (element is LightElement && element.isWritable) LightElementManipulator as ElementManipulator<T> else null

    /** A null range (a Java caller may pass one) means the manipulator's own range. */
    @JvmStatic
    fun <T : PsiElement> handleContentChange(element: T, range: TextRange?, newContent: String): T? =
        getManipulator(element)?.let { m -> m.handleContentChange(element, range ?: m.getRangeInElement(element), newContent) }

    @JvmStatic
    fun <T : PsiElement> handleContentChange(element: T, newContent: String): T? =
        getManipulator(element)?.handleContentChange(element, newContent)
}
