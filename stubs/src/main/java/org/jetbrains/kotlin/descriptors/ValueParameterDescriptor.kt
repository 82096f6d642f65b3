// Stand-in for the host's Kotlin support: descriptors of a resolved call's parameters.
package org.jetbrains.kotlin.descriptors

import org.jetbrains.kotlin.name.Name

interface CallableDescriptor {
    val name: Name
}

class ValueParameterDescriptor(override val name: Name) : CallableDescriptor
