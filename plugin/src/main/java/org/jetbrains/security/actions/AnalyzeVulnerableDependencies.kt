/*
 * An action that opens the vulnerable-dependencies problem tab for the current project, and does
 * nothing when the event carries no project.
 */
package org.jetbrains.security.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import org.jetbrains.security.toolwindow.tree.panel.VulnerableDependenciesProblemTab

public class AnalyzeVulnerableDependencies : AnAction() {

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        VulnerableDependenciesProblemTab.createAndOpen(project)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.project
        // The action is enabled only when e.project is non-null and the data context also supplies
        // an editor or a project.
        e.presentation.isEnabled = (e.getData(CommonDataKeys.EDITOR) != null || e.getData(CommonDataKeys.PROJECT) != null) && project != null
    }
}
