// Stand-in for the host's Python support: a string literal ('…', "…", '''…''', """…""", with prefixes).
package com.jetbrains.python.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightPsiFile

interface PyStringLiteralExpression : PsiLanguageInjectionHost {
    val stringValue: String
}

class PyStringLiteralExpressionImpl(file: LightPsiFile, range: TextRange) : LightElement(file, range), PyStringLiteralExpression {
    override val valueRange: TextRange
        get() {
            // Covers only one literal, whereas the host's value joins each part of "a" "b".
            val start = text.indexOfFirst { it == '"' || it == '\'' }
            val q = if (text.startsWith(text[start].toString().repeat(3), start)) 3 else 1
            return TextRange(start + q, textLength - q)
        }
    override val stringValue: String get() = valueText
}
