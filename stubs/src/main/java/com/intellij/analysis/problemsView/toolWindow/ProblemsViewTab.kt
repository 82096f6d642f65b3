// Stand-in for the IDE host: a tab of the Problems view.
package com.intellij.analysis.problemsView.toolWindow

import com.intellij.openapi.ui.SimpleToolWindowPanel

interface ProblemsViewTab {
    fun getName(count: Int): String
    fun getTabId(): String
    fun selectionChangedTo(selected: Boolean) {}
}

/** A tab that reports how many problems it shows. */
abstract class ProblemsViewTabWithMetrics : SimpleToolWindowPanel(false), ProblemsViewTab {
    abstract val shownProblemsCount: Int
    abstract fun getUsagesTabId(): String
}

/** Makes the tab of a Problems view (one per project). */
interface ProblemsViewPanelProvider {
    fun create(): ProblemsViewTab?
}
