// Stand-in for the IDE host: the parent/child dispose tree.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

    /**
     * A child registered to a parent that has already been disposed is still added here, and it is
     * never disposed. The platform's Disposer throws in that case instead.
     */
    @JvmStatic
    fun register(parent: Disposable, child: Disposable) = synchronized(this) {
        children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    @JvmStatic
    fun isDisposed(d: Disposable): Boolean = synchronized(this) { d in disposed }

    /** Disposes the children first (last registered first), then the object itself. */
    @JvmStatic
    fun dispose(d: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(d)) return
            children.remove(d).orEmpty().reversed()
        }
        kids.forEach { dispose(it) }
        d.dispose()
    }
}
