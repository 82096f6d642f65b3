// Stand-in for the IDE host: XML tags, attributes and text.
package com.intellij.psi.xml

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile

interface XmlTag : PsiElement {
    val name: String
    val attributes: Array<XmlAttribute>
}

interface XmlAttribute : PsiElement {
    val name: String?
    val value: String?
}

interface XmlAttributeValue : PsiElement {
    val value: String
}

interface XmlText : PsiElement {
    val value: String
}

class XmlTagImpl(file: LightPsiFile, range: TextRange, override val name: String) : LightElement(file, range), XmlTag {
    override val attributes: Array<XmlAttribute> get() = children.filterIsInstance<XmlAttribute>().toTypedArray()
}

class XmlAttributeImpl(file: LightPsiFile, range: TextRange, override val name: String?) : LightElement(file, range), XmlAttribute {
    override val value: String? get() = (children.firstOrNull() as? XmlAttributeValue)?.value
}

class XmlAttributeValueImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range), XmlAttributeValue {
    override val valueRange: TextRange get() = TextRange(1, textLength - 1)
    override val value: String get() = valueText
}

class XmlTextImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range), XmlText {
    /**
     * Gives the raw text with entity references left in, whereas IntelliJ's XmlText value has them
     * decoded.
     */
    override val value: String get() = text
}
