/*
 * Builds and drives the "Dependency Checker" tool window for one project. initToolWindow fills the
 * window with a toolbar above a split view of a dependency tree and a package preview.
 * showToolWindow reveals the window, and showUsages adds a closeable "Usages" tab that searches
 * the given dependency relations. The service is also a coroutine scope: its context is handed to
 * the preview panel, and dispose cancels it. Error notifications either go straight to the project
 * or, from coroutines, only when the tool window exists and is available.
 */
package org.jetbrains.security.toolwindow.controller

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.packageDependencies.DependenciesBuilder
import com.intellij.packageDependencies.ui.DependenciesUsagesPanel
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.content.ContentFactory
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import org.jetbrains.security.PackageCheckerBundle
import org.jetbrains.security.toolwindow.preview.PackagePreviewPanel
import org.jetbrains.security.toolwindow.tree.DependencyTreePanel

@Service
class PackageCheckerViewService(
    private val project: Project
) : Disposable, CoroutineScope {
    private val logger = Logger.getInstance(this::class.java)
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope,
     * so only dispose ends the scope.
     */
    override val coroutineContext =
        SupervisorJob() + CoroutineName("PackageChecker.PackageCheckerViewService")

    /**
     * Every tool window lookup here uses this id. When no window has it, showToolWindow and
     * showUsages return without doing anything, and tryShowErrorNotification returns false.
     */
    val TOOLWINDOW_ID = "Dependency Checker"

    override fun dispose() {
        // Cancelling the scope cancels all coroutines started in this service's context, including
        // any run with the context given to the preview panel.
        this.cancel("Disposing ${this::class}")
    }

    fun showErrorNotification(errorMessage: String) {
        Notification(
            "Security",
            "Dependency Checker error",
            errorMessage,
            NotificationType.WARNING
        ).notify(project)
    }

    /**
     * Reads the tool window state on the UI thread. The result tells the caller whether a
     * notification was actually posted.
     */
    suspend fun tryShowErrorNotification(errorMessage: String): Boolean =
        withContext(coroutineDispatchingContext(AppUIExecutor.onUiThread())) {
            val toolWindow = project.getService(ToolWindowManager::class.java).getToolWindow(TOOLWINDOW_ID)
            if (toolWindow == null || !toolWindow.isAvailable) return@withContext false

            Notification(
                "Security",
                "Dependency Checker error",
                errorMessage,
                NotificationType.WARNING
            ).notify(project)
            true
        }

    fun initToolWindow(toolWindow: ToolWindow) {
        val mainPanel = toolWindowPanel()
        val contentManager = toolWindow.contentManager
        // The third argument marks the main content as lockable, and the next line stops the user
        // from closing it.
        val content = ContentFactory.SERVICE.getInstance().createContent(mainPanel, PackageCheckerBundle.message(
            "toolwindow.maintitle"
        ), true)
        content.isCloseable = false
        contentManager.addContent(content)
        // This availability is what tryShowErrorNotification checks before it posts anything.
        toolWindow.isAvailable = true
    }

    fun showToolWindow() {
        // Throws unless called on the event dispatch thread; showUsages requires the same.
        ApplicationManager.getApplication().assertIsDispatchThread()

        val toolWindow =
            project.getService(ToolWindowManager::class.java).getToolWindow(TOOLWINDOW_ID)
                ?: return

        // show runs as the callback of setAvailable, so the window opens only after it has been
        // made available.
        toolWindow.setAvailable(true) {
            toolWindow.show()
        }
    }

    private fun toolWindowPanel(): SimpleToolWindowPanel {
        // false puts the two panes side by side, with the tree getting 30% of the width.
        val resultPanel = OnePixelSplitter(false, 0.3f)
        val mainPanel = SimpleToolWindowPanel(false)
        val vulnerabilityTreeViewPanel = DependencyTreePanel(project)
        // The preview gets the tree's selectedPackage, which is how a tree selection reaches the
        // preview.
        val vulnerabilityPreviewPanel = PackagePreviewPanel(
            selectedPackage = vulnerabilityTreeViewPanel.selectedPackage,
            project = project,
            coroutineContext = coroutineContext
        )
        // Ties the tree's disposal to this service.
        Disposer.register(this, vulnerabilityTreeViewPanel)
        resultPanel.firstComponent = JBScrollPane(vulnerabilityTreeViewPanel)
        resultPanel.secondComponent = JBScrollPane(vulnerabilityPreviewPanel)

        val actionManager = ActionManager.getInstance()
        // The cast throws if the action id is not registered or is not a DefaultActionGroup.
        val actionGroup = actionManager.getAction("PackageChecker.Toolwindow.ToolBar") as DefaultActionGroup
        val actionToolbar = actionManager.createActionToolbar(
            "ToolwindowToolbar",
            actionGroup,
            false
        )

        // Toolbar actions take their data context from the tree.
        actionToolbar.targetComponent = vulnerabilityTreeViewPanel
        mainPanel.toolbar = actionToolbar.component
        mainPanel.setContent(resultPanel)

        return mainPanel
    }

    fun showUsages(dependencyBuilders: List<DependenciesBuilder>) {
        ApplicationManager.getApplication().assertIsDispatchThread()

        val dependencyTabPanel =
            object : DependenciesUsagesPanel(project, dependencyBuilders.toMutableList()) {
                override fun getCodeUsagesString() = "Usages in project files"
            }

        val toolWindow =
            project.getService(ToolWindowManager::class.java).getToolWindow(TOOLWINDOW_ID)
                ?: return

        // Each call adds a new closeable tab, so repeated calls leave several Usages tabs.
        val content =
            ContentFactory.SERVICE.getInstance().createContent(dependencyTabPanel, "Usages", false)
                .also {
                    it.isCloseable = true
                }

        toolWindow.contentManager.addContent(content)
        toolWindow.contentManager.setSelectedContent(content, true, true)

        // Keys are the analysed files and values the files they depend on. The sets merge
        // builders: A→{B} and A→{B,C} give searchInFiles {A} and searchForFiles {B,C}.
        val searchInFiles = dependencyBuilders.flatMap { it.dependencies.keys }.toSet()
        val searchForFiles = dependencyBuilders.flatMap { it.dependencies.values.flatten() }.toSet()

        dependencyTabPanel.findUsages(searchInFiles, searchForFiles)
    }

    companion object {
        /**
         * Returns the project's single instance of this service.
         */
        fun getInstance(project: Project): PackageCheckerViewService {
            return project.service()
        }
    }
}
