/*
 * Lets the platform create the tool window's content and hands all of the work to the project's
 * view service.
 */
package org.jetbrains.security.toolwindow

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import org.jetbrains.security.toolwindow.controller.PackageCheckerViewService

/**
 * Fills the "Dependency Checker" tool window through the view service.
 */
class PackageCheckerToolWindowFactory : ToolWindowFactory, DumbAware {
    /**
     * DumbAware lets this run while indexes are still being built.
     */
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        PackageCheckerViewService.getInstance(project).initToolWindow(toolWindow)
    }
}
