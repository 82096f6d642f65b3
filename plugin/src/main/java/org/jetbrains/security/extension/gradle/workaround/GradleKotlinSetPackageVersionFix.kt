/*
 * Sets a new version in a Kotlin DSL dependency call. It prefers the call's dependencyNotation
 * argument and falls back to a version argument. Each argument is found through the call's
 * resolved parameters, and its text is replaced through ElementManipulators.
 */
@file:JvmName("GradleKotlinSetPackageVersionFixKt")

package org.jetbrains.security.extension.gradle.workaround

import com.intellij.psi.ElementManipulators
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.resolve.calls.callUtil.getResolvedCall
import org.jetbrains.kotlin.resolve.constants.TypedCompileTimeConstant
import org.jetbrains.kotlin.resolve.constants.evaluate.ConstantExpressionEvaluator
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

internal class GradleKotlinSetPackageVersionFix(private val newVersion: String) {
    /**
     * Nothing changes if dependencyNotation is not a compile-time String constant. Nothing changes
     * either if the call has neither argument.
     */
    fun applyFix(ktCallExpression: KtCallExpression) {
        val dependencyNotation = ktCallExpression.getArgument("dependencyNotation")
        if (dependencyNotation != null) {
            val dependencyNotationValue = ktCallExpression.getArgumentValue("dependencyNotation") ?: return
            val patchedDependencyNotation = patchDependencyNotation(dependencyNotationValue, newVersion)
            ElementManipulators.handleContentChange(dependencyNotation, patchedDependencyNotation)
        } else {
            val version = ktCallExpression.getArgument("version") ?: return
            ElementManipulators.handleContentChange(version, newVersion)
        }
    }
}

/**
 * Arguments are matched by resolved parameter name, so positional and named arguments are both
 * found. Only the first expression is returned, and the result is null when the call does not
 * resolve or has no parameter with that name.
 */
fun KtCallExpression.getArgument(argumentName: String): KtExpression? {
    val context = analyze(BodyResolveMode.FULL)
    val resolvedCall = getResolvedCall(context) ?: return null

    val valueArguments = resolvedCall.valueArguments
    val namedValueParameters = valueArguments.keys.associateBy { it.name.identifier }

    val dependencyNotationDescriptor = namedValueParameters[argumentName]
    val argument = valueArguments[dependencyNotationDescriptor] ?: return null
    return argument.arguments?.getOrNull(0)?.getArgumentExpression()
}

/**
 * The call is analysed a second time here so the constant evaluator gets a binding context.
 */
fun KtCallExpression.getArgumentValue(argumentName: String): String? {
    val dependencyNotationExpression = getArgument(argumentName) ?: return null

    val context = analyze(BodyResolveMode.FULL)
    val dependencyNotationArgumentValue = ConstantExpressionEvaluator.getConstant(dependencyNotationExpression, context)

    // Constants that are not Strings give null.
    return (dependencyNotationArgumentValue as? TypedCompileTimeConstant<*>)?.constantValue?.value as? String
}
