// Stand-in for the IDE host: something that can be navigated to (here: printed).
package com.intellij.pom

interface Navigatable {
    fun navigate(requestFocus: Boolean)
    fun canNavigate(): Boolean
    fun canNavigateToSource(): Boolean
}
