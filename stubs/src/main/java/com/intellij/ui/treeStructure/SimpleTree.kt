// Stand-in for the IDE host: a tree of simple nodes that keeps expanded rows across rebuilds.
package com.intellij.ui.treeStructure

import java.awt.Component
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

open class SimpleTree(model: TreeModel) : JTree(model) {
    private val expanded = mutableSetOf<String>()

    init {
        // Setters, not JTree's protected fields of the same names.
        setShowsRootHandles(true)
        setCellRenderer(object : DefaultTreeCellRenderer() {
            override fun getTreeCellRendererComponent(
                tree: JTree, value: Any?, sel: Boolean, exp: Boolean, leaf: Boolean, row: Int, focus: Boolean,
            ): Component {
                val node = (value as? DefaultMutableTreeNode)?.userObject as? SimpleNode
                super.getTreeCellRendererComponent(tree, node?.getName() ?: value, sel, exp, leaf, row, focus)
                icon = node?.getIcon()
                return this
            }
        })
        addTreeExpansionListener(object : TreeExpansionListener {
            override fun treeExpanded(e: TreeExpansionEvent) { expanded += key(e.path) }
            override fun treeCollapsed(e: TreeExpansionEvent) { expanded -= key(e.path) }
        })
        model.addTreeModelListener(object : TreeModelListener {
            override fun treeNodesChanged(e: TreeModelEvent) {}
            override fun treeNodesInserted(e: TreeModelEvent) {}
            override fun treeNodesRemoved(e: TreeModelEvent) {}
            override fun treeStructureChanged(e: TreeModelEvent) = SwingUtilities.invokeLater { restore() }
        })
    }

    private fun key(path: TreePath) = path.path.joinToString("/")

    private fun restore() {
        val keep = expanded.toSet()
        var row = 0
        while (row < rowCount) {
            val path = getPathForRow(row)
            // After every structure change the root and its direct children are always expanded,
            // and deeper rows open again when their path of node names was open before, so
            // siblings with equal names share state; a plain JTree leaves them collapsed.
            if (path.pathCount <= 2 || key(path) in keep) expandPath(path)
            row++
        }
    }

    val selectedNode: SimpleNode?
        get() = (selectionPath?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? SimpleNode

    @Suppress("UNCHECKED_CAST")
    fun <T> getSelectedNodes(nodeType: Class<T>, filter: ((T) -> Boolean)?): Array<T> {
        val nodes = (selectionPaths ?: emptyArray()).map { it.lastPathComponent }
            .filter { nodeType.isInstance(it) }.map { it as T }
            .filter { filter == null || filter(it) }
        return (java.lang.reflect.Array.newInstance(nodeType, nodes.size) as Array<T>).also {
            nodes.forEachIndexed { i, n -> it[i] = n }
        }
    }
}
