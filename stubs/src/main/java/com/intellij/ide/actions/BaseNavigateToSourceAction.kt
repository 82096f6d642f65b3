// Stand-in for the IDE host: navigates to what the context's navigatable points at.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.pom.Navigatable

/**
 * With no update override, the action stays enabled even without a navigatable, unlike the
 * platform's class.
 */
abstract class BaseNavigateToSourceAction(private val focusEditor: Boolean) : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {
        getNavigatables(e.dataContext)?.forEach { if (it.canNavigate()) it.navigate(focusEditor) }
    }

    open fun getNavigatables(dataContext: DataContext): Array<Navigatable>? =
        CommonDataKeys.NAVIGATABLE.getData(dataContext)?.let { arrayOf(it) }
}
