// Stand-in for the IDE host: an extension bean keyed by a string (e.g. a language id).
package com.intellij.util

interface KeyedLazyInstance<T> {
    fun getKey(): String
    fun getInstance(): T
}

/** Thrown when a PSI edit or lookup cannot be done. */
open class IncorrectOperationException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
