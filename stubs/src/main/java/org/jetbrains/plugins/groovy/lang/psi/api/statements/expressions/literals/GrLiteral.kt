// Stand-in for the host's Groovy support: a quoted string literal; a content change rewrites its inner text.
package org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.literals

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiLiteralValue
import com.intellij.psi.impl.LightPsiFile
import com.intellij.psi.impl.LightStringLiteral
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement

class GrLiteral(file: LightPsiFile, range: TextRange) : LightStringLiteral(file, range), GroovyPsiElement, PsiLiteralValue {
    /**
     * This is always the inner text, whereas Groovy's own literal also yields numbers and
     * booleans.
     */
    override val value: Any? get() = valueText
}
