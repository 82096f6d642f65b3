// Stand-in for the IDE host: a project's tool windows, the ones plugin.xml declares and the Problems view.
package com.intellij.openapi.wm

import com.intellij.analysis.problemsView.toolWindow.ProblemsView
import com.intellij.launcher.PluginXml
import com.intellij.launcher.PluginXmlBean
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

open class ToolWindowManager(private val project: Project) {
    private val windows = ConcurrentHashMap<String, ToolWindow>()

    /**
     * A window is built the first time its id is asked for and then kept. The platform registers
     * the declared windows when the project opens.
     */
    fun getToolWindow(id: String): ToolWindow? = windows[id] ?: synchronized(this) {
        windows[id] ?: create(id)?.also { windows[id] = it }
    }

    private fun create(id: String): ToolWindow? {
        if (id == ProblemsView.ID) return ToolWindow(id, project, ProblemsView)
        val ep = Extensions.points["com.intellij.toolWindow"].orEmpty().map { it as PluginXmlBean }.firstOrNull { it["id"] == id }
        return ep?.let { ToolWindow(id, project, PluginXml.instantiate(it["factoryClass"]) as ToolWindowFactory) }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}
