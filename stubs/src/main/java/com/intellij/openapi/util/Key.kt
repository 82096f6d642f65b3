// Stand-in for the IDE host: a typed key (e.g. for client properties).
package com.intellij.openapi.util

class Key<T>(private val name: String) {
    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T> create(name: String) = Key<T>(name)
    }
}
