// Stand-in for the IDE host: a predicate, e.g. "the project is disposed".
package com.intellij.openapi.util

fun interface Condition<T> {
    fun value(t: T): Boolean
}

fun interface ThrowableComputable<T, E : Throwable> {
    fun compute(): T
}

/** Marks strings that need no translation. */
@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe
