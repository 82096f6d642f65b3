/*
 * Binds a toggle button to the showSafeCheckbox flow of the dependency view found in the action's
 * data context.
 */
package org.jetbrains.security.toolwindow.tree.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import org.jetbrains.security.toolwindow.tree.DEPENDENCY_VIEW_HOLDER

/**
 * Shows or hides the packages without known vulnerabilities in the tree.
 */
class ShowSafePackagesAction : ToggleAction(), DumbAware {
    /**
     * With no view in the context, the toggle reads as off.
     */
    override fun isSelected(e: AnActionEvent): Boolean =
        e.getData(DEPENDENCY_VIEW_HOLDER)?.showSafeCheckbox?.value == true

    override fun setSelected(e: AnActionEvent, state: Boolean) {
        // With no view in the context, a click changes nothing.
        e.getData(DEPENDENCY_VIEW_HOLDER)?.showSafeCheckbox?.value = state
    }
}
