// Stand-in for the host's Kotlin support: the result of analysing an element (nothing is cached here).
package org.jetbrains.kotlin.resolve

class BindingContext {
    companion object {
        @JvmField
        val EMPTY = BindingContext()
    }
}
