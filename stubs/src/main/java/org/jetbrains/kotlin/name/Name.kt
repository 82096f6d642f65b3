// Stand-in for the host's Kotlin support: a name.
package org.jetbrains.kotlin.name

class Name private constructor(val identifier: String) {
    override fun equals(other: Any?) = other is Name && other.identifier == identifier
    override fun hashCode() = identifier.hashCode()
    override fun toString() = identifier

    companion object {
        @JvmStatic
        fun identifier(name: String) = Name(name)
    }
}
