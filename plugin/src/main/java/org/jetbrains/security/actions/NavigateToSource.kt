/*
 * Navigates to source for the selected elements, and shows the action only when the data context
 * yields something to navigate to.
 */
package org.jetbrains.security.actions

import com.intellij.ide.actions.BaseNavigateToSourceAction
import com.intellij.openapi.actionSystem.AnActionEvent

class NavigateToSource: BaseNavigateToSourceAction(true) {
    override fun actionPerformed(e: AnActionEvent) {
        // Stops here when the event has no project.
        val project = e.project ?: return

        super.actionPerformed(e)
    }

    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        val navigatables = getNavigatables(e.dataContext)
        // A null array fails the == true check, so it also hides the action.
        presentation.isEnabledAndVisible = navigatables?.isNotEmpty() == true
    }
}
