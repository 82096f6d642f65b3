package org.jetbrains.security.model.impl

import com.intellij.buildsystem.model.DeclaredDependency
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.receiveAsFlow
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import org.jetbrains.security.extension.gradle.GradleProjectDependenciesModel
import org.jetbrains.security.extension.maven.MavenProjectDependenciesModel
import org.jetbrains.security.model.ModuleModel
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.model.ProjectDependenciesModuleAggregator
import org.jetbrains.security.package_.Package
import org.jetbrains.security.toPackageDeclaration

/**
 * See documentation for [ProjectDependenciesModel]. This class forwards [modules] and [refresh] to a
 * [ProjectDependenciesModuleAggregator] over the build system models and additionally provides [allPackages] and
 * [modulesByFile].
 *
 * For [allPackages], the declared packages and imported packages are collected separately, and then merged whenever
 * either one of them updates.
 *
 * Similarly for [modulesByFile], the file to module mapping is recomputed whenever the modules update.
 */
@Service
class ProjectDependenciesModelImpl(private val project: Project) : Disposable, ProjectDependenciesModel, CoroutineScope {
    private val logger = Logger.getInstance(this::class.java)

    /**
     * The SupervisorJob keeps one failing child, such as a crashed flow, from cancelling the other
     * flows sharing this scope; dispose cancels them all at once.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName("PackageChecker.ProjectDependenciesModelImpl")

    private val allModels: ProjectDependenciesModuleAggregator

    init {
        // Build the module wrapper for all the build system models, merging them all together.
        allModels = ProjectDependenciesModuleAggregator(listOf(
            project.getService(GradleProjectDependenciesModel::class.java),
            project.getService(MavenProjectDependenciesModel::class.java),
            project.getService(IntellijModuleProjectDependenciesModel::class.java),
            project.getService(IntellijProjectDependenciesModel::class.java)
        ), this)
    }

    // Ticks immediately and then every ten minutes to trigger a new collection of the declared dependencies.
    private val declarationCollectionTicker = ticker(10 * 60 * 1000, 0, coroutineContext = coroutineContext).receiveAsFlow()

    /**
     * See [ProjectDependenciesModel]. Forwards [modules] directly.
     */
    override val modules: StateFlow<Set<ModuleModel>> = allModels.modules

    /**
     * Declared packages and imported packages are polled/listened to separately and then combined into a single flow
     * member. Automatically updated whenever either one of the two is updated.
     *
     * Declared packages are collected by polling.
     */
    val allPackages: StateFlow<List<Package>>

    /**
     * mapLatest cancels a collection still running when the next tick arrives, so only the newest
     * snapshot of declared dependencies is kept. A failed collection is logged and polling goes on
     * with the next tick.
     */
    private val declaredPackages = declarationCollectionTicker
        .mapLatest { getDeclaredDependencies() }
        .retry { logger.info(it); true }
        .stateIn(this, SharingStarted.Lazily, emptyList())

    /**
     * Lazily started, so module dependency flows are only subscribed once allPackages is
     * collected; until then this holds an empty list.
     */
    private val importedPackages = modules
        .transformLatest(ImportedPackagesTransform())
        .stateIn(this, SharingStarted.Lazily, emptyList())

    init {
        // Emits only after both sources have a value, which stateIn guarantees by seeding each
        // with an empty list, so allPackages starts empty rather than waiting.
        allPackages = declaredPackages.combine(importedPackages) { a, b ->
            a + b
        }.stateIn(this, SharingStarted.Lazily, emptyList())
    }

    /**
     * Mapping of files to the [modules] they belong to, recomputed whenever [modules] update.
     */
    val modulesByFile: StateFlow<Map<VirtualFile, List<ModuleModel>>> = modules
        .mapLatest(ProjectDependenciesModelImplModulesByFileClosure())
        .stateIn(this, SharingStarted.Eagerly, emptyMap())

    /**
     * Refreshes the build system models only; declared packages still wait for the next ten-minute
     * tick.
     */
    override fun refresh() {
        allModels.refresh()
    }

    /**
     * Retrieve all declared dependencies from all modules, catching [IllegalStateException] per module so that a
     * single failing module does not cancel the collection.
     */
    private suspend fun getDeclaredDependencies() = smartReadAction(project) {
        // Runs inside smartReadAction, so it waits until indexing finishes and holds a read lock
        // while reading modules.
        val service = DependencyModifierService.getInstance(project)
        ModuleManager.getInstance(project).modules.flatMap { module ->
            val materialized =
                try {
                    service.declaredDependencies(module)
                } catch (ise: IllegalStateException) {
                    // Log and skip modules whose declared dependencies cannot be read.
                    logger.info(ise)
                    // A module that throws contributes nothing instead of cancelling the whole
                    // collection; other exception types still propagate to the flow's catch.
                    listOf<DeclaredDependency>()
                }

            // Declarations that toPackageDeclaration cannot resolve to a package are dropped.
            materialized.mapNotNull { it.toPackageDeclaration()?.pkg }
        }
    }

    /**
     * Cancelling the context also stops the ticker, since it was created on this same context.
     */
    override fun dispose() {
        coroutineContext.cancel()
    }
}
