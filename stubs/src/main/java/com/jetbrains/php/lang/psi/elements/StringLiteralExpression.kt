// Stand-in for the host's PHP support: a '…' or "…" string literal.
package com.jetbrains.php.lang.psi.elements

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.LightPsiFile
import com.intellij.psi.impl.LightStringLiteral

interface StringLiteralExpression : PsiLanguageInjectionHost {
    /** The text between the quotes. */
    val contents: String
    /** Where [contents] lies inside the literal. */
    val valueRange: TextRange
}

class StringLiteralExpressionImpl(file: LightPsiFile, range: TextRange) : LightStringLiteral(file, range), StringLiteralExpression {
    override val contents: String get() = valueText
}
