// Stand-in for the IDE host: a tool window, a panel of tabs filled by its factory on first use.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

class ToolWindow(val id: String, val project: Project, private var factory: ToolWindowFactory?) {
    private val manager = ContentManager()

    val contentManager: ContentManager
        get() {
            factory?.let { factory = null; it.createToolWindowContent(project, this) }
            return manager
        }
    val component: JComponent get() = contentManager.component
    var isAvailable = true
    var isVisible = false

    fun setAvailable(available: Boolean, runnable: Runnable?) {
        isAvailable = available
        runnable?.run()
    }

    /**
     * Only fills the content and prints the id; nothing is shown on screen.
     */
    fun show() {
        contentManager
        isVisible = true
        println("[tool window] $id shown")
    }
}
