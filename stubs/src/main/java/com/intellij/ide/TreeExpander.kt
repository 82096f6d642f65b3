// Stand-in for the IDE host: what the expand-all and collapse-all actions work on.
package com.intellij.ide

interface TreeExpander {
    fun expandAll()
    fun canExpand(): Boolean
    fun collapseAll()
    fun canCollapse(): Boolean
}
