/*
 * Keeps a filtered tree of modules and dependencies fed by flows. The coroutine started by
 * createTreeStructure stores the latest module set on a hidden root and signals updateChannel.
 * rebuild turns the stored set into fresh node objects. The filter reads showSafeCheckbox.value
 * every time it runs, so a toggled checkbox takes effect on the next refilter.
 */
package org.jetbrains.security.toolwindow.tree

import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTreeStructure
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.jetbrains.security.model.ModuleModel
import org.jetbrains.security.service.PackageChecker
import org.jetbrains.security.toolwindow.tree.nodes.DependencyNode
import org.jetbrains.security.toolwindow.tree.nodes.ModuleNode

/**
 * The tree of modules and their dependencies. While showSafeCheckbox is off, only vulnerable
 * packages and the packages and modules above them are shown. rebuild() takes the modules last
 * seen; refilter() then applies the filter.
 */
class VulnerableDependenciesTreeStructure private constructor(
    private val root: Root,
    showSafeCheckbox: StateFlow<Boolean>,
) : FilteringTreeStructure(
    { showSafeCheckbox.value || (it as? DependencyNode)?.isVulnerable == true },
    object : SimpleTreeStructure() {
        // The inner structure only supplies the root; the children come from each node's
        // getChildren.
        override fun getRootElement(): Any = root
    },
) {
    /**
     * The hidden root; its children are the module nodes.
     */
    private class Root(val project: Project) : SimpleNode() {
        /**
         * Written by the collecting coroutine and read by rebuild, which may run on another
         * thread, so the field is volatile.
         */
        @Volatile
        var modules: Set<ModuleModel> = emptySet()

        /**
         * Replaced as a whole by rebuild, so a reader gets either the old array or the new one.
         */
        @Volatile
        var moduleNodes: Array<SimpleNode> = emptyArray()

        override fun getChildren() = moduleNodes
        override fun getName() = project.name
    }

    fun rebuild() {
        val checker = PackageChecker.getInstance(root.project)
        // Modules are ordered by id, and each ModuleNode computes its statuses while it is built,
        // so the tree shows the results known at this call; later results need another rebuild.
        root.moduleNodes = root.modules.sortedBy { it.id }
            .map { ModuleNode(root, it, checker::packageStatus) }
            .toTypedArray()
    }

    companion object {
        /**
         * Any change of the modules, of their dependencies, of the checked statuses or of the
         * checkbox is sent to updateChannel, so the panel rebuilds the tree.
         */
        @OptIn(ExperimentalCoroutinesApi::class)
        fun createTreeStructure(
            modules: Flow<Set<ModuleModel>?>,
            showSafeCheckbox: StateFlow<Boolean>,
            updateChannel: SendChannel<Unit>,
            project: Project,
            coroutineContext: CoroutineContext,
        ): VulnerableDependenciesTreeStructure {
            val root = Root(project)
            // flatMapLatest drops the previous set's subscriptions when a new set arrives.
            // Combining every module's dependencies flow emits the same set again whenever any of
            // them changes. Null and empty sets both become one empty set.
            val currentModules = modules.flatMapLatest { set ->
                if (set.isNullOrEmpty()) flowOf(emptySet())
                else combine(set.map { it.dependencies }) { set }
            }
            CoroutineScope(coroutineContext).launch {
                combine(currentModules, PackageChecker.getInstance(project).vulnerabilitiesFlow, showSafeCheckbox) { m, _, _ -> m }
                    .collectLatest {
                        root.modules = it
                        // send suspends while the channel cannot take the signal; a newer emission
                        // cancels that wait through collectLatest.
                        updateChannel.send(Unit)
                    }
            }
            return VulnerableDependenciesTreeStructure(root, showSafeCheckbox)
        }
    }
}
