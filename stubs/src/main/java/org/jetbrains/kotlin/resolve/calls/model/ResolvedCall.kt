// Stand-in for the host's Kotlin support: a call resolved to a function, with its arguments per parameter.
package org.jetbrains.kotlin.resolve.calls.model

import org.jetbrains.kotlin.descriptors.CallableDescriptor
import org.jetbrains.kotlin.descriptors.ValueParameterDescriptor
import org.jetbrains.kotlin.psi.ValueArgument

class ResolvedValueArgument(val arguments: List<ValueArgument>)

/**
 * There is no resulting descriptor, unlike the compiler's ResolvedCall.
 */
class ResolvedCall<D : CallableDescriptor>(val valueArguments: Map<ValueParameterDescriptor, ResolvedValueArgument>)
