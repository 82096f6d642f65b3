/*
 * Wraps a Python string literal as one item holding its string value, anchored on the literal
 * itself. Any other element returns an empty list, so callers never get null from this parser.
 */
package org.jetbrains.security.plugin.codeInsight.python

import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyStringLiteralExpression
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser

class PythonPsiParser : PsiParser {
    override fun parsePsi(psiElement: PsiElement): List<PsiItem>? {
        val pyLiteral = psiElement as? PyStringLiteralExpression
        if (pyLiteral != null) {
            return listOf(
                PsiItem(pyLiteral.stringValue, null, pyLiteral),
            )
        }
        return emptyList()
    }
}
