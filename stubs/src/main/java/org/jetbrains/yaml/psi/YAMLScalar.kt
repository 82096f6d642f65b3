// Stand-in for the host's YAML support: a scalar value (plain or quoted).
package org.jetbrains.yaml.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile

interface YAMLScalar : PsiElement {
    val textValue: String
}

class YAMLScalarImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range), YAMLScalar {
    private val quoted get() = text.length >= 2 && text[0] in "'\"" && text.last() == text[0]
    override val valueRange: TextRange get() = if (quoted) TextRange(1, textLength - 1) else TextRange(0, textLength)
    override val textValue: String get() = valueText
}
