// Stand-in for the IDE host: something that releases resources when disposed.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
