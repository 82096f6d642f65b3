// Stand-in for the IDE host: a callback that returns false to stop.
package com.intellij.util

fun interface Processor<T> {
    fun process(t: T): Boolean
}
