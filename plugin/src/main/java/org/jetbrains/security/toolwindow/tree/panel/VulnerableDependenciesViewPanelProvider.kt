/*
 * Lets the Problems view create the vulnerable dependencies tab for a project; each create call
 * returns a new VulnerableDependenciesProblemTab.
 */
package org.jetbrains.security.toolwindow.tree.panel

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewPanelProvider
import com.intellij.analysis.problemsView.toolWindow.ProblemsViewTab
import com.intellij.openapi.project.Project

/**
 * Provider of vulnerabilities problem tab
 */
class VulnerableDependenciesViewPanelProvider(private val project: Project) : ProblemsViewPanelProvider {
    override fun create(): ProblemsViewTab = VulnerableDependenciesProblemTab(project)
}
