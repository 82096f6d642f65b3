/*
 * Shows a project's vulnerable dependencies as a tab in the Problems view. The tab starts with a
 * placeholder whose link runs the analyze action. The companion functions run on the UI thread
 * through invokeLater and are dropped once the project is disposed; they install the tab, fill it
 * or reset it to a placeholder. Filling builds the tree structure on a pooled thread, then
 * assembles the tree, preview and toolbar on the UI thread. The elementsCreated flag limits
 * building to once until a reset, and allowLoading lets selecting the tab refresh the model and
 * fill it.
 */
package org.jetbrains.security.toolwindow.tree.panel

import com.intellij.analysis.problemsView.toolWindow.ProblemsView
import com.intellij.analysis.problemsView.toolWindow.ProblemsViewTabWithMetrics
import com.intellij.analysis.problemsView.toolWindow.ProblemsViewToolWindowUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import org.jetbrains.security.PackageCheckerBundle.message
import org.jetbrains.security.fus.PackageCheckerUsageStat
import org.jetbrains.security.model.impl.ProjectDependenciesModelImpl
import org.jetbrains.security.toolwindow.preview.PackagePreviewPanel
import org.jetbrains.security.toolwindow.tree.DependencyTreePanel
import org.jetbrains.security.toolwindow.tree.VulnerableDependenciesTreeStructure

/**
 * View of vulnerable dependencies
 */
class VulnerableDependenciesProblemTab(val project: Project) : ProblemsViewTabWithMetrics(), Disposable, CoroutineScope {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or its siblings.
     * The context is handed to the tree structure and the preview panel, so cancel() in dispose
     * stops their coroutines too.
     */
    override val coroutineContext: CoroutineContext =
            SupervisorJob() + CoroutineName("PackageChecker.PackageCheckerViewServiceTab")

    /**
     * Claimed by fillTabWithElements before building. It is cleared by createEmptyPackagesTab and
     * by a failed submit, so a later call rebuilds.
     */
    private var elementsCreated: Boolean = false

    /**
     * Set by fillTabWithElements(project) and cleared by createEmptyPackagesTab. While it is true,
     * selecting the tab refreshes the model and fills the tab.
     */
    private var allowLoading: Boolean = false

    companion object {
        internal const val TAB_ID = "DEPENDENCY_CHECKER_PROBLEMS_TAB"

        /**
         * A tab is installed only if none with TAB_ID exists, so repeated calls reuse it. Filling
         * is a no-op once the tab is built. The cast expects the tab under TAB_ID to be this
         * class.
         */
        fun createAndOpen(project: Project) = ApplicationManager.getApplication().invokeLater({
            val toolWindowHasVulnerableDependenciesTab = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) != null
            if (!toolWindowHasVulnerableDependenciesTab) {
                VulnerableDependenciesProblemTab(project).installOnToolWindow()
            }
            (ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) as VulnerableDependenciesProblemTab).fillTabWithElements()
            project.service<ProjectDependenciesModelImpl>().refresh(project)
            ProblemsViewToolWindowUtils.selectTab(project, TAB_ID)
        }, project.disposed)

        fun fillTabWithElements(project: Project) = ApplicationManager.getApplication().invokeLater({
            // Check that tab still exists on it's creation
            val problemTabPinned = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) != null
            // The tab may have been removed before this queued runnable ran.
            if (problemTabPinned) {
                val problemTab = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) as VulnerableDependenciesProblemTab
                // When the tab is hidden, only allowLoading is set, so building waits until
                // selectionChangedTo sees the tab selected.
                if (isVisible(project)) {
                    problemTab.fillTabWithElements()
                }
                problemTab.allowLoading = true
            }
        }, project.disposed)

        /**
         * The tab counts as visible only if the tool window is shown and this tab type is
         * selected. An IllegalStateException raised while querying the tool window counts as not
         * visible.
         */
        private fun isVisible(project: Project) = try {
            ProblemsViewToolWindowUtils.getToolWindow(project)?.isVisible ?: false
        } catch (e: IllegalStateException) {
            false
        } && ProblemsViewToolWindowUtils.getSelectedTab(project) is VulnerableDependenciesProblemTab

        /**
         * When problem tab is already pinned, but records for particular project still not loaded yet.
         * Shows that.
         */
        fun createEmptyPackagesTab(project: Project) = ApplicationManager.getApplication().invokeLater({
            // Check that tab still exists on it's creation
            val problemTabPinned = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) != null
            // The placeholder replaces the content only while the tab is visible.
            if (problemTabPinned && isVisible(project)) {
                val problemTab = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) as VulnerableDependenciesProblemTab
                val analyzeVulnerableDependenciesAction = ActionUtil.getAction(
                    "org.jetbrains.security.actions.AnalyzeVulnerableDependencies")
                val panel = JBPanelWithEmptyText(BorderLayout()).apply {
                    emptyText.appendText(message("org.jetbrains.security.problem.tab.emptyPackages"))
                    emptyText.appendSecondaryText(
                        message("org.jetbrains.security.problem.tab.refreshAction"), LINK_PLAIN_ATTRIBUTES
                    ) {
                        // If no action is registered under that id, the link does nothing.
                        if (analyzeVulnerableDependenciesAction != null) {
                            ActionUtil.invokeAction(analyzeVulnerableDependenciesAction,
                                this, "ProblemsView", null, null
                            )
                        }
                    }
                }
                // Setting new content discards any built tree and preview panels.
                problemTab.setContent(panel)
                // Clearing the flag lets the next fill build the tree again.
                problemTab.elementsCreated = false
                // Selecting the tab will not load again until fillTabWithElements(project) sets
                // this flag back.
                problemTab.allowLoading = false
            }
        }, project.disposed)
    }

    /**
     * Initial placeholder, shown until fillTabWithElements replaces the content.
     */
    init {
        val analyzeVulnerableDependenciesAction = ActionUtil.getAction("org.jetbrains.security.actions.AnalyzeVulnerableDependencies")
        val panel = JBPanelWithEmptyText(BorderLayout()).apply {
            emptyText.appendText(message("org.jetbrains.security.problem.tab.emptyText"))
            emptyText.appendSecondaryText(message("org.jetbrains.security.problem.tab.refreshAction"), LINK_PLAIN_ATTRIBUTES) {
                if (analyzeVulnerableDependenciesAction != null) {
                    ActionUtil.invokeAction(analyzeVulnerableDependenciesAction,
                            this@VulnerableDependenciesProblemTab, "ProblemsView", null, null)
                }
            }
        }
        setContent(panel)
    }

    private val lock = Any()

    /**
     * Always reports zero problems to the Problems view.
     */
    override val shownProblemsCount: Int
        get() = 0

    override fun getUsagesTabId(): String = "Vulnerabilities"

    /**
     * Builds the vulnerable dependency tree and preview once and shows them in the tab
     */
    fun fillTabWithElements() {
        // The check and set happen under the lock, so concurrent callers build only once; the
        // build itself runs outside the lock.
        synchronized(lock) {
            if (elementsCreated) {
                return
            }
            elementsCreated = true
        }
        try {
            // The tree structure is built off the UI thread; Swing components are then created on
            // the UI thread via invokeLater.
            ApplicationManager.getApplication().executeOnPooledThread {
                // The checkbox state and the update channel are shared by the tree structure and
                // the tree panel, which links the two.
                val showSafeCheckbox = MutableStateFlow(false)
                val updateChannel = Channel<Unit>()
                val treeStructure = VulnerableDependenciesTreeStructure.createTreeStructure(
                    project.service<ProjectDependenciesModelImpl>().modules.map { it ?: emptySet() },
                    showSafeCheckbox,
                    updateChannel,
                    project,
                    coroutineContext
                )
                ApplicationManager.getApplication().invokeLater({
                    // Places the panels side by side, with the tree taking 0.3 of the width.
                    val mainPanel = OnePixelSplitter(false, 0.3f)
                    val treePanel = DependencyTreePanel(project, treeStructure, showSafeCheckbox, updateChannel)
                    // The preview follows the tree panel's selected package.
                    val previewPanel = PackagePreviewPanel(treePanel.selectedPackage, project, coroutineContext)
                    // The tree panel is disposed together with the tab.
                    Disposer.register(this, treePanel)
                    mainPanel.firstComponent = JBScrollPane(treePanel).apply { border = JBUI.Borders.empty() }
                    mainPanel.secondComponent = JBScrollPane(previewPanel).apply {
                        border = JBUI.Borders.empty()
                    }
                    val actionManager = ActionManager.getInstance()
                    // The toolbar group is looked up by id and must be a DefaultActionGroup for
                    // the cast.
                    val actionGroup = actionManager.getAction("PackageChecker.ProblemTab.ToolBar") as DefaultActionGroup
                    val toolbar = actionManager.createActionToolbar("ToolwindowToolbar", actionGroup, false)
                    // The toolbar actions take their data context from the tree panel.
                    toolbar.setTargetComponent(treePanel)
                    setToolbar(toolbar.component)
                    setContent(mainPanel)
                }, project.disposed)

            }
        } catch (e: Exception) {
            // Only failures while submitting the pooled task reach here; resetting the flag lets a
            // later call try again.
            elementsCreated = false
        }
    }

    override fun getName(count: Int): String = message("org.jetbrains.security.problem.tab.name")

    override fun getTabId(): String = TAB_ID

    /**
     * Cancels the tab's coroutine scope.
     */
    override fun dispose() {
        cancel()
    }

    override fun selectionChangedTo(selected: Boolean) {
        if (selected) {
            PackageCheckerUsageStat.problemTabSelected.log()

            // Check, if we allow to load records and we need to load them anyway
            if (allowLoading) {
                // The model is refreshed before filling; filling returns early if the tab is
                // already built.
                project.service<ProjectDependenciesModelImpl>().refresh(project)
                fillTabWithElements()
            }
        }
        super.selectionChangedTo(selected)
    }

    private fun installOnToolWindow() {
        // The tab must be installed on the UI thread.
        ApplicationManager.getApplication().assertIsDispatchThread()
        // create the content
        val toolWindow = ProblemsView.getToolWindow(project)
        // If the Problems tool window or its content manager is null, nothing is added.
        toolWindow?.contentManager?.let {
            // The content is not closeable, so the user cannot close the tab.
            val content = it.factory.createContent(this, getName(0), false).apply { isCloseable = false }
            it.addContent(content)
        }
    }
}
