// Stand-in for the IDE host: a node of a tree structure with a name, an icon and children.
package com.intellij.ui.treeStructure

import javax.swing.Icon

/**
 * The parent argument is not kept.
 */
abstract class SimpleNode(parent: SimpleNode? = null) {
    abstract fun getChildren(): Array<SimpleNode>

    open fun getName(): String = toString()

    open fun getIcon(): Icon? = null
}
