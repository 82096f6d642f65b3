// Stand-in for the IDE host: the Problems view, with tabs from plugin.xml's panel providers.
package com.intellij.analysis.problemsView.toolWindow

import com.intellij.launcher.PluginXmlBean
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager

object ProblemsView : ToolWindowFactory {
    const val ID = "Problems View"

    @JvmStatic
    fun getToolWindow(project: Project): ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow(ID)

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val manager = toolWindow.contentManager
        var selected: ProblemsViewTab? = null
        manager.component.addChangeListener {
            val now = manager.selectedContent?.component as? ProblemsViewTab
            if (now !== selected) {
                selected?.selectionChangedTo(false)
                selected = now
                now?.selectionChangedTo(true)
            }
        }
        // Each `<problemsViewPanelProvider implementation=…>` is made per project.
        for (bean in Extensions.points["com.intellij.problemsViewPanelProvider"].orEmpty()) {
            // Only the providers' tabs are added, whereas the platform's Problems view also has
            // its own tabs, such as the current file's problems.
            val provider = Class.forName((bean as PluginXmlBean)["implementation"], true, javaClass.classLoader)
                .getConstructor(Project::class.java).newInstance(project) as ProblemsViewPanelProvider
            val tab = provider.create() ?: continue
            manager.addContent(manager.factory.createContent(tab as javax.swing.JComponent, tab.getName(0), false))
        }
    }
}
