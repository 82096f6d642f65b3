// Stand-in for the host's Kotlin support: a string literal without templates is a constant.
package org.jetbrains.kotlin.resolve.constants.evaluate

import org.jetbrains.kotlin.psi.KtExpression
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.constants.CompileTimeConstant
import org.jetbrains.kotlin.resolve.constants.StringValue
import org.jetbrains.kotlin.resolve.constants.TypedCompileTimeConstant

class ConstantExpressionEvaluator {
    companion object {
        /**
         * Only string literals without templates count. The compiler's evaluator also folds
         * numbers, operators and references to constants.
         */
        @JvmStatic
        fun getConstant(expression: KtExpression, bindingContext: BindingContext): CompileTimeConstant<*>? =
            (expression as? KtStringTemplateExpression)?.valueText?.takeIf { '$' !in it }?.let { TypedCompileTimeConstant(StringValue(it)) }
    }
}
