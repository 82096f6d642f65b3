// Stand-in for the IDE host: the "ExpandAll" and "CollapseAll" actions on the context's tree expander.
package com.intellij.ide.actions

import com.intellij.ide.TreeExpander
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys

private fun expander(e: AnActionEvent): TreeExpander? = e.getData(PlatformDataKeys.TREE_EXPANDER)

class ExpandAllAction : AnAction("Expand All") {
    override fun actionPerformed(e: AnActionEvent) { expander(e)?.expandAll() }
    override fun update(e: AnActionEvent) { e.presentation.isEnabled = expander(e)?.canExpand() == true }
}

class CollapseAllAction : AnAction("Collapse All") {
    override fun actionPerformed(e: AnActionEvent) { expander(e)?.collapseAll() }
    override fun update(e: AnActionEvent) { e.presentation.isEnabled = expander(e)?.canCollapse() == true }
}
