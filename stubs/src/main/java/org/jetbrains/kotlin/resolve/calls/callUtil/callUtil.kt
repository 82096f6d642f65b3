// Stand-in for the host's Kotlin support: resolves a Gradle dependency call of a build.gradle.kts.
package org.jetbrains.kotlin.resolve.calls.callUtil

import org.jetbrains.kotlin.descriptors.CallableDescriptor
import org.jetbrains.kotlin.descriptors.ValueParameterDescriptor
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.calls.model.ResolvedCall
import org.jetbrains.kotlin.resolve.calls.model.ResolvedValueArgument

/** Gradle's `configuration(group, name, version, …)` overload; one positional argument is `dependencyNotation`. */
private val coordinateParameters = listOf("group", "name", "version", "configuration", "classifier", "ext")

/** Binds a dependency call's arguments to Gradle's parameters by position or name; null for other calls. */
fun KtElement?.getResolvedCall(context: BindingContext): ResolvedCall<out CallableDescriptor>? {
    // The context argument is ignored. The compiler's version reads the resolved call from that
    // context and handles any call, not only by position against this fixed list of Gradle names.
    val call = this as? KtCallExpression ?: return null
    val args = call.valueArguments
    if (args.isEmpty()) return null
    val single = args.size == 1 && args[0].getArgumentName() == null
    val map = LinkedHashMap<ValueParameterDescriptor, ResolvedValueArgument>()
    args.forEachIndexed { i, arg ->
        val name = arg.getArgumentName() ?: if (single) "dependencyNotation" else coordinateParameters.getOrNull(i) ?: return null
        map[ValueParameterDescriptor(Name.identifier(name))] = ResolvedValueArgument(listOf(arg))
    }
    return ResolvedCall(map)
}
