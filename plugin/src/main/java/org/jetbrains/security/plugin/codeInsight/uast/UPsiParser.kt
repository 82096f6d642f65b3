/*
 * Extracts string-valued literals through UAST and returns at most one item per call, anchored on
 * the literal's injection host. Non-literal, non-string and host-less elements all yield an empty
 * list.
 */
package org.jetbrains.security.plugin.codeInsight.uast

import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiElement
import org.jetbrains.security.plugin.codeInsight.PsiItem
import org.jetbrains.security.plugin.codeInsight.PsiParser
import org.jetbrains.uast.ULiteralExpression
import org.jetbrains.uast.sourceInjectionHost
import org.jetbrains.uast.toUElementOfType

class UPsiParser: PsiParser {
    private val logger: Logger = Logger.getInstance(UPsiParser::class.java)

    override fun parsePsi(psiElement: PsiElement): List<PsiItem>? {
        // Going through UAST lets one parser serve every language UAST supports; null means the
        // element does not convert to a literal.
        val injectedLiteral = psiElement.toUElementOfType<ULiteralExpression>()
        if (injectedLiteral != null) {
            // Non-string literals such as numbers or booleans give no item.
            val text = (injectedLiteral.value as? String) ?: return emptyList()
            val element = injectedLiteral.sourceInjectionHost ?: return emptyList()
            // Only report the literal from its own injection host to avoid duplicates
            if (element != psiElement) {
                return emptyList()
            }

            return listOf(PsiItem(text, null, element))
        }
        return emptyList()
    }
}
