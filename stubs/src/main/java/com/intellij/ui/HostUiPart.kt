// Stand-in for the IDE host: its UI part (tree actions, `show <id>` for the launcher).
package com.intellij.ui

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewToolWindowUtils
import com.intellij.ide.actions.CollapseAllAction
import com.intellij.ide.actions.ExpandAllAction
import com.intellij.launcher.HostPart
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import javax.swing.JComponent

class HostUiPart : HostPart {
    override fun beforePluginLoad() {
        ActionManager.getInstance().registerAction("ExpandAll", ExpandAllAction())
        ActionManager.getInstance().registerAction("CollapseAll", CollapseAllAction())
    }

    override fun showComponent(project: Project, what: String): JComponent? {
        ToolWindowManager.getInstance(project).getToolWindow(what)?.let { it.show(); return it.component }
        if (ProblemsViewToolWindowUtils.getTabById(project, what) == null) return null
        ProblemsViewToolWindowUtils.selectTab(project, what)
        return ProblemsViewToolWindowUtils.getToolWindow(project)?.component
    }
}
