// Stand-in for the host's unified AST: literals of UAST languages, wrapped around their PSI.
package org.jetbrains.uast

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.impl.LightStringLiteral

interface UElement {
    val sourcePsi: PsiElement?
}

interface UExpression : UElement

interface ULiteralExpression : UExpression {
    val value: Any?
}

private class ULiteral(override val sourcePsi: LightStringLiteral) : ULiteralExpression {
    override val value: Any? get() = sourcePsi.valueText
}

/** Only string literals of the UAST languages (Java, Kotlin) convert here. */
fun PsiElement?.toUElement(): UElement? =
    (this as? LightStringLiteral)?.takeIf { it.language.id in setOf("JAVA", "kotlin") }?.let { ULiteral(it) }

inline fun <reified T : UElement> PsiElement?.toUElementOfType(): T? = toUElement() as? T

/** The literal's own PSI, when it can host injections. */
val ULiteralExpression.sourceInjectionHost: PsiLanguageInjectionHost?
    get() = sourcePsi as? PsiLanguageInjectionHost
