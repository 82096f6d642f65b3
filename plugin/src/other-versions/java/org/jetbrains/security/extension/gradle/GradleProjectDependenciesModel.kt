/*
 * Builds per-component dependency models for the Gradle modules of a project from the IDE's
 * imported external-system data, and rebuilds them after imports. Each import-finished
 * notification sends a signal into a channel whose flow debounces bursts for 100 ms and then
 * recollects and publishes the modules through setModules. Collection walks every dependency-graph
 * node, pairs it with its owning module data and build file, and turns each component's compile
 * dependency tree into a MutableModuleModel. All coroutines run in the service's own scope, which
 * dispose cancels.
 */
package org.jetbrains.security.extension.gradle

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.dependencies.ComponentDependencies
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.ProjectDependencies
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataImportListener
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleNavigatable
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder
import org.jetbrains.plugins.gradle.model.ExternalProject
import org.jetbrains.plugins.gradle.service.project.data.ExternalProjectDataCache
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.security.createMavenPackage
import org.jetbrains.security.extension.UnifiedDependencyNavigatable
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.model.impl.MutableModuleModel
import org.jetbrains.security.model.impl.ProjectDependenciesModelBase

@Service
class GradleProjectDependenciesModel(private val project: Project) : ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName("org.jetbrains.security.GradleProjectDependenciesModel")), CoroutineScope, ProjectDataImportListener, Disposable {
    private val logger = Logger.getInstance(javaClass)
    /**
     * Created with no capacity, so a send suspends until the flow collector takes the signal.
     */
    private val importChannel = Channel<Unit>()

    init {
        // Connecting with this as parent ends the subscription when the service is disposed.
        project.messageBus.connect(this).subscribe(ProjectDataImportListener.TOPIC, this)
        init()

        // Recollect modules once a burst of import notifications has settled
        @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
        importChannel.consumeAsFlow()
            .debounce(100)
            .mapLatest {
                // mapLatest cancels a collection still in progress when a newer signal arrives, so
                // only the newest result is published.
                setModules(collectModules())
            }
            .launchIn(this)
    }

    /**
     * Collects afresh on every call instead of returning what the last import published.
     */
    override suspend fun getAllModules(): Iterable<MutableModuleModel> {
        return collectModules()
    }

    override fun onImportFinished(projectPath: String?) {
        // Sending inside launch keeps the listener callback from suspending on the capacity-less
        // channel.
        launch {
            importChannel.send(Unit)
        }
    }

    private suspend fun collectModules(): MutableList<MutableModuleModel> {
        // Keyed by Gradle project id, used only to find each module's build file.
        val externalProjectModules = collectExternalProject()
        val projectInfosList = ProjectDataManager.getInstance().getExternalProjectsData(project, GradleConstants.SYSTEM_ID)
        val result = projectInfosList.flatMap { projectInfo ->
            val projectStructure = projectInfo.externalProjectStructure ?: return@flatMap emptyList()

            // Graph nodes with no enclosing MODULE node are dropped.
            ExternalSystemApiUtil.findAllRecursively(projectStructure, ProjectKeys.DEPENDENCIES_GRAPH).mapNotNull { node ->
                val (moduleData, moduleId, virtualFile) = ExternalSystemApiUtil.findParent(node, ProjectKeys.MODULE)?.data?.let { data ->
                    val moduleId = data.id
                    // The build file is looked up with a refresh; it is null when the id is
                    // missing from the map or the project has no build file.
                    Triple(data, moduleId, externalProjectModules[moduleId]?.buildFile?.let { VfsUtil.findFileByIoFile(it, true) })
                } ?: return@mapNotNull null

                val dependencies = node.data as ProjectDependencies

                // The IDE module is looked up as "<internalName>.<componentName>", e.g. "app.main"
                // for internal name "app" and component "main", falling back to the module that
                // owns the build file.
                dependencies.componentsDependencies
                    .map { componentDependency ->
                        val platformModule = ModuleManager.getInstance(project).findModuleByName("${moduleData.internalName}.${componentDependency.componentName}") ?: findModule(virtualFile)
                        collectDependencies(moduleId, virtualFile, platformModule, componentDependency)
                    }

            }
        }
        // Each graph node yields one model per component, so the nested lists are merged into one.
        return result.flatten().toMutableList()
    }

    private suspend fun collectDependencies(moduleId: String, module: VirtualFile?, platformModule: Module?, componentDependencies: ComponentDependencies): MutableModuleModel {
        // Module id "x" with component "test" gives "x:test".
        val moduleID = "$moduleId:${componentDependencies.componentName}"
        logger.info("Collecting dependencies for $moduleID")
        // Only the compile dependency graph is read.
        val dependencies = componentDependencies.compileDependenciesGraph.dependencies
        val collectedDependencies = collectDependencies(dependencies, platformModule, module)

        return MutableModuleModel(moduleID, platformModule, module, project).setDependencies(collectedDependencies)
    }

    /**
     * Recurses into each node's children to build the nested tree; a node for which
     * createMavenPackage returns null is dropped together with its whole subtree.
     */
    private fun collectDependencies(componentDependencies: List<DependencyNode>, module: Module?, file: VirtualFile?): List<Dependency> {
        return componentDependencies
            .mapNotNull { dependency ->
                val pkg = dependency.createMavenPackage() ?: return@mapNotNull null

                // The lambda answers data lookups by key name, returning null for keys it does not
                // handle.
                Dependency(pkg, collectDependencies(dependency.dependencies, module, file)) { dataId ->
                    when (dataId) {
                        // Navigation prefers the dependency inside the build file when both module
                        // and file are known, then the module itself, then opening the build file,
                        // and is null when neither exists.
                        CommonDataKeys.NAVIGATABLE.name -> module?.takeIf { file != null }?.let {
                            UnifiedDependencyNavigatable(module, pkg, file!!)
                        } ?: module?.let {
                            ModuleNavigatable(it)
                        } ?: file?.let {
                            OpenFileDescriptor(project, it)
                        }
                        // May be null when no IDE module was matched.
                        PlatformCoreDataKeys.MODULE.name -> module
                        else -> null
                    }
                }
            }
    }

    private fun collectExternalProject(): Map<String, ExternalProject> {
        val externalProjects = mutableListOf<ExternalProject>()
        ProjectDataManager.getInstance().getExternalProjectsData(project, GradleConstants.SYSTEM_ID).forEach { element ->
            val root = element.externalProjectStructure ?: return@forEach
            // Finds ExternalProject nodes at any depth of each project's data tree.
            val nodes = ExternalSystemApiUtil.findAllRecursively(root, ExternalProjectDataCache.KEY).map { it.data as ExternalProject }
            collectExternalProjectRecursive(nodes, externalProjects)
        }

        // If two projects share an id, the one added last wins.
        return externalProjects.associateBy { it.id }
    }

    private fun collectExternalProjectRecursive(externalProject: Iterable<ExternalProject>, acc: MutableList<ExternalProject>) {
        // Each level is added before its children, so parents come before their descendants in the
        // list.
        acc.addAll(externalProject)
        externalProject.forEach { it -> collectExternalProjectRecursive(it.childProjects.values, acc) }
    }

    private fun findModule(file: VirtualFile?): Module? {
        if (file == null) {
            return null
        }

        // ProjectFileIndex is queried under a read action.
        return ReadAction.compute<Module?, Throwable> {
            val moduleName = ProjectFileIndex.getInstance(project).getModuleForFile(file)?.let {
                // The IDE module that owns the file is mapped to its main module data, whose name
                // is then resolved back to a Module.
                val moduleDataNode = CachedModuleDataFinder.getInstance(project).findMainModuleData(it)
                val data = moduleDataNode?.data
                data?.moduleName
            } ?: return@compute null

            ModuleManager.getInstance(project).findModuleByName(moduleName)
        }
    }

    override fun dispose() {
        // Cancelling the scope's SupervisorJob stops the import flow and any pending channel
        // sends.
        coroutineContext.cancel()
    }
}
