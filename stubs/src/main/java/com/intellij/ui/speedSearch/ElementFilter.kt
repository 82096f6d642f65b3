// Stand-in for the IDE host: decides which elements a filtering structure shows.
package com.intellij.ui.speedSearch

fun interface ElementFilter<T> {
    fun shouldBeShowing(value: T): Boolean
}
