/*
 * Shows a project's dependencies in a filterable Swing tree inside a tool window panel, and
 * republishes the selected package to listeners. Data moves from the tree structure through a
 * StructureTreeModel and an AsyncTreeModel into a SimpleTree. Update requests arrive on a channel,
 * are debounced, then rebuilt and refiltered off the UI thread before the model is invalidated on
 * the UI thread. The panel is its own coroutine scope and disposable parent, so disposing it
 * cancels every pipeline it started. Actions read its state through getData.
 */
package org.jetbrains.security.toolwindow.tree

import com.intellij.ide.DefaultTreeExpander
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.AppUIExecutor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.coroutineDispatchingContext
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.PopupHandler
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.treeStructure.SimpleTree
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure.FilteringNode
import com.intellij.util.EditSourceOnDoubleClickHandler
import com.intellij.util.EditSourceOnEnterKeyHandler
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.CoroutineContext
import org.jetbrains.security.model.impl.ProjectDependenciesModelImpl
import org.jetbrains.security.package_.Package
import org.jetbrains.security.toolwindow.ProjectDependencyView
import org.jetbrains.security.toolwindow.controller.PackageCheckerViewService
import org.jetbrains.security.toolwindow.tree.actions.PKGS_LIST
import org.jetbrains.security.toolwindow.tree.nodes.DependencyNode

class DependencyTreePanel(val project: Project, givenTreeStructure: VulnerableDependenciesTreeStructure?,
    override val showSafeCheckbox: MutableStateFlow<Boolean>, private val updateChannel: Channel<Unit>) : SimpleToolWindowPanel(false), Disposable,
    ProjectDependencyView, CoroutineScope {
    /**
     * Starts with the safe checkbox off and a rendezvous channel, so the tree structure is built
     * from the project's dependency model.
     */
    constructor(project: Project) : this(project, null, MutableStateFlow(false), Channel())
    internal val logger = Logger.getInstance(this::class.java)
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others; dispose
     * cancels them all.
     */
    private val job: CoroutineContext = SupervisorJob() + CoroutineName("Package-Checker.DependencyTreePanel")
    override val coroutineContext = job

    override val selectedPackage = MutableStateFlow<Package?>(null)

    /**
     * This must stay below the job and coroutineContext properties because Kotlin initializes
     * properties in declaration order, and this call reads coroutineContext.
     */
    private val treeStructure: VulnerableDependenciesTreeStructure = givenTreeStructure ?:
        VulnerableDependenciesTreeStructure.createTreeStructure(
            project.service<ProjectDependenciesModelImpl>().modules,
            showSafeCheckbox,
            updateChannel,
            project,
            coroutineContext,
        )
    private val treeModel: StructureTreeModel<FilteringTreeStructure> =
        StructureTreeModel(treeStructure, this)
    /**
     * The async model loads nodes in the background. Both models use this panel as their parent
     * disposable.
     */
    private val tree = SimpleTree(AsyncTreeModel(treeModel, this))
    private val treeExpander = DefaultTreeExpander(tree)

    init {
        tree.isRootVisible = false
        tree.rowHeight = JBUI.scale(24)
        EditSourceOnDoubleClickHandler.install(tree)
        EditSourceOnEnterKeyHandler.install(tree)
        UIUtil.putClientProperty(tree, AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)

        // Heavy rebuild and refilter work runs on Dispatchers.Default, and only the model
        // invalidation returns to the UI thread. The assertions enforce this split.
        fun Flow<Unit>.resetFilterAndUpdateImmediately(): Flow<Unit> = this
            .onEach {
                ApplicationManager.getApplication().assertIsNonDispatchThread()
                treeStructure.rebuild()
                treeStructure.refilter()
            }
            .flowOn(Dispatchers.Default)
            .onEach {
                ApplicationManager.getApplication().assertIsDispatchThread()
                treeModel.invalidate()
            }

        // A 100 ms debounce merges bursts of requests into a single rebuild. After catch logs an
        // exception at info level, this collection stops receiving requests.
        updateChannel.receiveAsFlow()
            .debounce(100)
            .resetFilterAndUpdateImmediately()
            .flowOn(AppUIExecutor.onUiThread().coroutineDispatchingContext())
            .catch { logger.info(it) }
            .launchIn(this)
        // A StateFlow replays its current value, so this also invalidates the model once at
        // startup, then again on each toggle.
        showSafeCheckbox
            .onEach { treeModel.invalidate() }
            .flowOn(AppUIExecutor.onUiThread().coroutineDispatchingContext())
            .launchIn(this)

        // Only selections whose filtering node wraps a DependencyNode publish a package. Any other
        // selection leaves selectedPackage unchanged.
        tree.addTreeSelectionListener {
            (tree.selectedNode as? FilteringNode)
                ?.let { (it.delegate as? DependencyNode) }
                ?.let {
                    launch {
                        val pkg = it.dependency.pkg
                        if (!selectedPackage.tryEmit(pkg)) {
                            logger.warn("Failed to emit package ${pkg.getHumanReadableCoordinates()}")
                        }
                    }
                }
        }

        // Ties this panel's lifetime to the project's view service, so disposing that service also
        // disposes this panel.
        Disposer.register(PackageCheckerViewService.getInstance(project), this)
        setContent(tree)
        PopupHandler.installPopupMenu(tree, "PackageChecker.Toolwindow.Tree.Popup", "ToolwindowContent")

        // Sends the first request, which builds the initial tree.
        vulnerabilityUpdate()
    }

    override fun dispose() {
        job.cancel()
    }

    override fun getData(dataId: String) = when {
        DEPENDENCY_VIEW_HOLDER.`is`(dataId) -> this
        PlatformDataKeys.TREE_EXPANDER.`is`(dataId) -> treeExpander
        CommonDataKeys.PROJECT.`is`(dataId) -> project
        // The predicate passes only nodes that wrap a DependencyNode, which is why the casts in
        // map hold.
        PKGS_LIST.`is`(dataId) -> tree.getSelectedNodes(DefaultMutableTreeNode::class.java) {
            (it.userObject as? FilteringNode)?.delegate is DependencyNode
        }.asSequence()
            .map { node -> ((node.userObject as FilteringNode).delegate as DependencyNode).dependency }
            .toList()

        else -> {
            ((tree.selectedNode as? FilteringNode)?.delegate as? DataContext)?.getData(dataId)
                ?: super.getData(dataId)
        }
    }

    override fun vulnerabilityUpdate() {
        // Sending is launched in a coroutine because a rendezvous channel suspends until the
        // receiving flow takes the value.
        launch { updateChannel.send(Unit) }
    }
}

/**
 * Lets actions find this panel through the data context.
 */
val DEPENDENCY_VIEW_HOLDER: DataKey<ProjectDependencyView> =
    DataKey.create("VulnerabilityScanner.ProjectDependencyView")
