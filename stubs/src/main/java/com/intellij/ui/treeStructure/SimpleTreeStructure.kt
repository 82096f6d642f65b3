// Stand-in for the IDE host: a tree structure over simple nodes.
package com.intellij.ui.treeStructure

abstract class SimpleTreeStructure {
    abstract fun getRootElement(): Any

    open fun getChildElements(element: Any): Array<out Any> = (element as SimpleNode).getChildren()
}
