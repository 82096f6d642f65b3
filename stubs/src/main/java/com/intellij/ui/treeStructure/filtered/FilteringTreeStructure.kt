// Stand-in for the IDE host: the filtered elements of another structure, with their ancestors.
package com.intellij.ui.treeStructure.filtered

import com.intellij.ui.speedSearch.ElementFilter
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTreeStructure
import javax.swing.Icon

open class FilteringTreeStructure(
    private val filter: ElementFilter<Any>,
    private val originalStructure: SimpleTreeStructure,
) : SimpleTreeStructure() {
    @Volatile
    private var root = FilteringNode(null, originalStructure.getRootElement())

    override fun getRootElement(): Any = root

    fun refilter() {
        val newRoot = FilteringNode(null, originalStructure.getRootElement())
        fill(newRoot)
        root = newRoot
    }

    /** Keeps a child when the filter accepts it or one of its descendants. */
    private fun fill(node: FilteringNode): Boolean {
        node.kids = originalStructure.getChildElements(node.delegate)
            .map { FilteringNode(node, it) }
            .filter { fill(it) or filter.shouldBeShowing(it.delegate) }
        return node.kids.isNotEmpty()
    }

    class FilteringNode(parent: SimpleNode?, val delegate: Any) : SimpleNode(parent) {
        internal var kids: List<FilteringNode> = emptyList()

        override fun getChildren(): Array<SimpleNode> = kids.toTypedArray()
        override fun getName() = (delegate as? SimpleNode)?.getName() ?: delegate.toString()
        override fun getIcon(): Icon? = (delegate as? SimpleNode)?.getIcon()
        override fun toString() = getName()
    }
}
