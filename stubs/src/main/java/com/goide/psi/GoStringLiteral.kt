// Stand-in for the host's Go support: an interpreted "…" or raw `…` string literal.
package com.goide.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.LightPsiFile
import com.intellij.psi.impl.LightStringLiteral

interface GoStringLiteral : PsiLanguageInjectionHost {
    val decodedText: String
}

class GoStringLiteralImpl(file: LightPsiFile, range: TextRange) : LightStringLiteral(file, range), GoStringLiteral {
    override val decodedText: String get() = valueText
}
