// Stand-in for the IDE host: a Swing tree model built from a tree structure.
package com.intellij.ui.tree

import com.intellij.openapi.Disposable
import com.intellij.ui.treeStructure.SimpleTreeStructure
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class StructureTreeModel<S : SimpleTreeStructure>(private val structure: S, parent: Disposable) :
    DefaultTreeModel(DefaultMutableTreeNode()) {

    init {
        setRoot(build(structure.getRootElement()))
    }

    private fun build(element: Any): DefaultMutableTreeNode = DefaultMutableTreeNode(element).apply {
        structure.getChildElements(element).forEach { add(build(it)) }
    }

    /**
     * Rebuilds the whole tree synchronously, unlike IntelliJ's lazy background rebuild.
     */
    fun invalidate() = setRoot(build(structure.getRootElement()))
}
