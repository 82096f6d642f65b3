/*
 * Maps an XML PSI element to at most one item. Text nodes always qualify, and attribute values
 * qualify unless their attribute name is excluded. Any other element gives an empty list.
 */
package org.jetbrains.security.plugin.codeInsight.xml

import com.intellij.psi.PsiElement
import com.intellij.psi.xml.XmlAttribute
import com.intellij.psi.xml.XmlAttributeValue
import com.intellij.psi.xml.XmlText
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

/**
 * Extracts XML text and attribute values, skipping namespace-related attributes.
 */
class XmlPsiParser: PsiParser {

    /**
     * Exact attribute names whose values are never reported.
     */
    private val attributeBlacklist = setOf("xmlns", "xmlns:xsi", "xsi:schemaLocation", "targetNamespace")
    /**
     * A name starting with any of these is skipped as well; for example, xmlns:foo starts with
     * xmlns and is rejected.
     */
    private val attributeBlackPrefixes = setOf("xmlns")
    override fun parsePsi(psiElement: PsiElement): List<PsiItem>? {
        val item = when {
            psiElement is XmlText -> {
                PsiItem(psiElement.value, null, psiElement)
            }
            psiElement is XmlAttributeValue -> {
                // A value not under an XmlAttribute, an unnamed attribute or an excluded name
                // makes the whole method return null rather than an empty list.
                val attribute = psiElement.parent as? XmlAttribute ?: return null
                val attributeName = attribute.name ?: return null
                if (attributeBlacklist.contains(attributeName)) {
                    return null
                }
                if (attributeBlackPrefixes.any { attributeName.startsWith(it) }) {
                    return null
                }
                PsiItem(psiElement.value, null, psiElement)
            }
            else -> {
                null
            }
        }
        return listOfNotNull(item)
    }
}
