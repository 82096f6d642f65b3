// Stand-in for the IDE host: expands or collapses every row of a Swing tree.
package com.intellij.ide

import javax.swing.JTree

open class DefaultTreeExpander(private val tree: JTree) : TreeExpander {
    override fun expandAll() {
        var row = 0
        while (row < tree.rowCount) tree.expandRow(row++)
    }

    override fun canExpand() = tree.rowCount > 0

    override fun collapseAll() {
        // Rows below the (possibly hidden) root's children are folded from the bottom up.
        for (row in tree.rowCount - 1 downTo 0) {
            if (tree.getPathForRow(row).pathCount > 1) tree.collapseRow(row)
        }
    }

    override fun canCollapse() = canExpand()
}
