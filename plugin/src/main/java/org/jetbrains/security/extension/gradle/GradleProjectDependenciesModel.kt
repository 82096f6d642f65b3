/*
 * Builds a Gradle project's dependency model from the IDE's imported external-system data, and
 * reads declared dependencies separately from the Gradle build DSL model. collectModules walks
 * each imported project structure and finds its dependency graphs. It matches each graph to its
 * module, build file and IDE module, then turns every component into a MutableModuleModel holding
 * a tree of Dependency nodes. Import signals sent to importChannel are debounced and handed to
 * GradleImportRefresher, which rebuilds the model after imports settle.
 */
package org.jetbrains.security.extension.gradle

import com.android.tools.idea.gradle.dsl.api.ProjectBuildModel
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.dependencies.ComponentDependencies
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyNode
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataImportListener
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleNavigatable
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder
import org.jetbrains.plugins.gradle.model.ExternalProject
import org.jetbrains.plugins.gradle.service.project.data.ExternalProjectDataCache
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.security.createMavenPackage
import org.jetbrains.security.api.BuildFileProvider
import org.jetbrains.security.extension.MavenSharedDependenciesModel
import org.jetbrains.security.extension.UnifiedDependencyNavigatable
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.model.impl.MutableModuleModel
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

class GradleProjectDependenciesModel(private val project: Project) : MavenSharedDependenciesModel(),
    ProjectDataImportListener {
    private val logger: Logger = Logger.getInstance(javaClass)

    /**
     * Created without a capacity, so it is a rendezvous channel: a send suspends until the
     * collector launched in init receives it. Only the arrival of a Unit matters.
     */
    val importChannel: Channel<Unit> = Channel<Unit>()

    /**
     * init() runs before the collector is launched. GradleImportListener.getInstance(project) is
     * called here so it exists for the project before any import signal can be collected.
     */
    init {
        init()
        GradleImportListener.getInstance(project)
        coroutineScope.launch(coroutineContext) {
            // A value passes only after 100 ms with no newer send, and collectLatest cancels a
            // refresher still running when a newer value arrives. For example, sends 30 ms apart
            // collapse into one refresh 100 ms after the last send.
            importChannel.consumeAsFlow().debounce(100).collectLatest(GradleImportRefresher(this@GradleProjectDependenciesModel))
        }
    }

    override fun supports(project: Project): Boolean {
        return ProjectDependenciesModel.isProjectOfSystem(project, ProjectDependenciesModel.GRADLE_SYSTEM_ID)
    }

    /**
     * findExtensionOrFail throws if no GradleBuildFileProvider is registered, so both file and
     * module checks depend on that extension being present.
     */
    override fun supports(psiFile: PsiFile): Boolean = BuildFileProvider.EP_NAME.findExtensionOrFail(GradleBuildFileProvider::class.java, project).supports(psiFile)

    override fun supports(module: Module): Boolean = BuildFileProvider.EP_NAME.findExtensionOrFail(GradleBuildFileProvider::class.java, project).supports(module)

    override fun getAllModules(): Iterable<MutableModuleModel> = collectModules()

    override fun getModificationTracker(psiFile: PsiFile): ModificationTracker {
        return psiFile.project.service<GradleFilesModificationTracker>()
    }

    /**
     * One ProjectBuildModel is shared by all modules. Results are concatenated in module order,
     * and the same package declared in two modules appears twice.
     */
    override fun declaredDependencies(modules: List<Module>): List<Package> {
        val model = ProjectBuildModel.get(project)
        return modules.flatMap { module -> declaredDependencies(model, module) }
    }

    /**
     * Reads the artifact dependencies written in the module's build file, not the resolved ones. A
     * module with no build model yields an empty list.
     */
    private fun declaredDependencies(projectBuildModel: ProjectBuildModel, module: Module): List<Package> {
        val model = projectBuildModel.getModuleBuildModel(module);

        if (model == null) {
            logger.debug("Cannot find model for module: ", module.name)
            return emptyList()
        }
        return model
            .dependencies()
            .artifacts()
            .mapNotNull {
                val name = it.name().valueAsString()
                val version = it.version().valueAsString()
                val group = it.group().valueAsString()
                // Group may be null, but an artifact without a name or version is dropped. For
                // example, a declaration with no version string produces no Package.
                if (name != null && version != null) {
                    Package(PackageType.maven, group, name, version)
                } else {
                    null
                }
            }
    }

    /**
     * Returns an empty list for non-Gradle projects. Graphs with no MODULE ancestor or with null
     * module data are skipped. Each component yields its own entry, so a module with main and test
     * components contributes two models.
     */
    private fun collectModules(): List<MutableModuleModel> {
        if (!supports(project)) {
            return emptyList()
        }
        // Keyed by ExternalProject id and looked up with ModuleData.id to find the module's build
        // file. When no id matches, file stays null and navigation falls back to the module alone.
        val externalProjects = collectExternalProject()
        val externalProjectsData = ProjectDataManager.getInstance().getExternalProjectsData(project, GradleConstants.SYSTEM_ID)
        val modules = mutableListOf<MutableModuleModel>()
        for (externalProjectInfo in externalProjectsData) {
            // Throws when the running progress is cancelled, so a long walk over large imports can
            // stop early. The same check repeats at each nesting level.
            ProgressManager.checkCanceled()
            val externalProjectStructure = externalProjectInfo.externalProjectStructure ?: continue
            val dependencyGraphs = ExternalSystemApiUtil.findAllRecursively(externalProjectStructure, ProjectKeys.DEPENDENCIES_GRAPH)
            for (dependencyGraph in dependencyGraphs) {
                ProgressManager.checkCanceled()
                val node: DataNode<ModuleData> = ExternalSystemApiUtil.findParent(dependencyGraph, ProjectKeys.MODULE) ?: continue
                val moduleData = node.data ?: continue
                val moduleId = moduleData.id
                val externalProject = externalProjects[moduleId]
                // Yields null when the build file has no virtual file.
                val file = externalProject?.buildFile?.let { VfsUtil.findFileByIoFile(it, true) }
                val dependencyGraphData = dependencyGraph.data
                val componentsDependencies = dependencyGraphData.componentsDependencies
                for (componentDependencies in componentsDependencies) {
                    ProgressManager.checkCanceled()
                    // Component modules are named "<module>.<component>"; otherwise use the module owning the build file
                    val platformModule = ModuleManager.getInstance(project).findModuleByName(moduleData.internalName + "." + componentDependencies.componentName)
                        ?: findModule(file)
                    modules.add(collectDependencies(moduleId, file, platformModule, componentDependencies))
                }
            }
        }
        return modules
    }

    private fun collectDependencies(moduleId: String, file: VirtualFile?, platformModule: Module?, componentDependencies: ComponentDependencies): MutableModuleModel {
        // Joins the module id and component name. For example, ":app" and "main" give ":app:main".
        val moduleID = "$moduleId:${componentDependencies.componentName}"
        logger.info("Collecting dependencies for $moduleID")
        // Only the compile-time graph of the component is turned into dependencies.
        val dependenciesGraph = componentDependencies.compileDependenciesGraph
        val dependencies = collectDependencies(dependenciesGraph.dependencies, platformModule, file)
        return MutableModuleModel(moduleID, platformModule, file, project).setDependencies(dependencies)
    }

    /**
     * Builds the tree recursively, mirroring each node's children as nested Dependency objects. A
     * node that createMavenPackage cannot convert is dropped together with its whole subtree.
     * Every node shares the same module and file.
     */
    private fun collectDependencies(componentDependencies: List<DependencyNode>, module: Module?, file: VirtualFile?): List<Dependency> {
        return componentDependencies.mapNotNull { dependencyNode ->
            ProgressManager.checkCanceled()
            val p = dependencyNode.createMavenPackage() ?: return@mapNotNull null
            // The lambda answers data-key requests by key name. For navigation it prefers
            // UnifiedDependencyNavigatable when both module and file are known, then the module,
            // then the build file, else null. The MODULE key returns the module, which may be
            // null.
            Dependency(p, collectDependencies(dependencyNode.dependencies, module, file)) { dataId ->
                when (dataId) {
                    CommonDataKeys.NAVIGATABLE.name -> when {
                        module != null && file != null -> UnifiedDependencyNavigatable(module, p, file)
                        module != null -> ModuleNavigatable(module)
                        file != null -> OpenFileDescriptor(project, file)
                        else -> null
                    }

                    PlatformCoreDataKeys.MODULE.name -> module
                    else -> null
                }
            }
        }
    }

    /**
     * Gathers ExternalProject data from every imported structure together with all nested child
     * projects. associateBy keeps the last project seen for a repeated id.
     */
    private fun collectExternalProject(): Map<String, ExternalProject> {
        val externalProjectsData = ProjectDataManager.getInstance().getExternalProjectsData(project, GradleConstants.SYSTEM_ID)
        val projects = mutableListOf<ExternalProject>()
        for (externalProjectInfo in externalProjectsData) {
            ProgressManager.checkCanceled()
            val externalProjectStructure = externalProjectInfo.externalProjectStructure ?: continue
            val externalProjects = ExternalSystemApiUtil.findAllRecursively(externalProjectStructure, ExternalProjectDataCache.KEY)
                .map { it.data }
            collectExternalProjectRecursive(externalProjects, projects)
        }
        return projects.associateBy { it.id }
    }

    /**
     * Adds a whole level before descending, so parents precede their children in acc. A project
     * found both as a data node and as a child is added twice, which associateBy then collapses.
     */
    private fun collectExternalProjectRecursive(projects: Iterable<ExternalProject>, acc: MutableList<ExternalProject>) {
        acc.addAll(projects)
        for (externalProject in projects) {
            ProgressManager.checkCanceled()
            collectExternalProjectRecursive(externalProject.childProjects.values, acc)
        }
    }

    /**
     * Maps a build file to its module through the file index, then to the main module's data, and
     * back to a Module by name. Any missing step gives null. The lookup runs inside a read action
     * because the index is read there.
     */
    private fun findModule(file: VirtualFile?): Module? {
        if (file == null) {
            return null
        }
        return ReadAction.compute<Module?, Throwable> {
            ProjectFileIndex.getInstance(project).getModuleForFile(file)?.let {
                CachedModuleDataFinder.getInstance(project).findMainModuleData(it)
                    ?.data
                    ?.moduleName
                    ?.let { ModuleManager.getInstance(project).findModuleByName(it) }
            }
        }
    }
}
