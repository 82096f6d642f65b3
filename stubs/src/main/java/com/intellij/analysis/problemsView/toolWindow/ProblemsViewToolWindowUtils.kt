// Stand-in for the IDE host: finds and selects the tabs of the Problems view.
package com.intellij.analysis.problemsView.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow

object ProblemsViewToolWindowUtils {
    @JvmStatic
    fun getToolWindow(project: Project): ToolWindow? = ProblemsView.getToolWindow(project)

    private fun contentOf(project: Project, id: String) =
        getToolWindow(project)?.contentManager?.contents?.firstOrNull { (it.component as? ProblemsViewTab)?.getTabId() == id }

    @JvmStatic
    fun getTabById(project: Project, id: String): ProblemsViewTab? = contentOf(project, id)?.component as? ProblemsViewTab

    @JvmStatic
    fun getSelectedTab(project: Project): ProblemsViewTab? =
        getToolWindow(project)?.contentManager?.selectedContent?.component as? ProblemsViewTab

    /** Shows the Problems view with the tab selected. */
    @JvmStatic
    fun selectTab(project: Project, id: String) {
        val window = getToolWindow(project) ?: return
        val content = contentOf(project, id) ?: return
        window.show()
        window.contentManager.setSelectedContent(content, true, true)
    }
}
