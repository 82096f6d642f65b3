// Stand-in for the IDE host: a counter that grows on every change.
package com.intellij.openapi.util

fun interface ModificationTracker {
    fun getModificationCount(): Long
}

/** A tracker counted up by hand. */
open class SimpleModificationTracker : ModificationTracker {
    @Volatile
    private var count = 0L
    override fun getModificationCount() = count
    fun incModificationCount() { count++ }
}
