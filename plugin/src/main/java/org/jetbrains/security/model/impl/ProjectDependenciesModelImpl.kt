/*
 * A project service that keeps one shared, live state of the project's packages by merging
 * packages found by scanning declared dependencies with packages derived from the modules flow. A
 * Unit sent on the update channel asks for a debounced rescan, and a newer request cancels a scan
 * still running. Both sources start as null, and the merged state stays null until both have
 * produced a value. Dependency queries and refreshes go to an aggregator built from the currently
 * supported models. Disposing the service cancels its scope and so stops every flow.
 */
package org.jetbrains.security.model.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.jetbrains.annotations.TestOnly
import org.jetbrains.security.api.PackageDeclaration
import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.model.ProjectDependenciesModel
import org.jetbrains.security.model.ProjectDependenciesModelSimplified
import org.jetbrains.security.model.ProjectDependenciesModuleAggregator
import org.jetbrains.security.package_.Package
import org.jetbrains.security.service.HeadlessSynchronizationService
import org.jetbrains.security.service.PackageService
import org.jetbrains.security.toolwindow.tree.panel.VulnerableDependenciesProblemTab
import kotlin.coroutines.CoroutineContext

@Service
class ProjectDependenciesModelImpl(private val project: Project)
  : ProjectDependenciesModelSimplified, Disposable, CoroutineScope {

  /**
   * The SupervisorJob keeps one failing child coroutine from cancelling its siblings.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName("PackageChecker.ProjectDependenciesModelImpl")

  /**
   * This is evaluated once at construction, unlike the query methods, which build a new aggregator
   * on each call.
   */
  override val modules = allModels().modules
  /**
   * A default Channel is rendezvous, so a send suspends until the lazily started declaredPackages
   * flow is collecting.
   */
  val updateDeclaredDependencies = Channel<Unit>()

  init {
    // Trigger the initial scan of declared dependencies
    launch { updateDeclaredDependencies.send(Unit) }
  }

  /**
   * debounce merges bursts of requests, mapLatest cancels a running scan when a newer request
   * arrives, and failures go to the catch handler instead of ending the state.
   */
  private val declaredPackages = updateDeclaredDependencies.receiveAsFlow()
    .debounce { debounceTimeoutMillis }
    .mapLatest { scanProject() }
    .catch(DeclaredPackagesFailureHandler())
    .stateIn(this, SharingStarted.Lazily, null)

  private val importedPackages = modules
    .transformLatest(ImportedPackagesTransform())
    .stateIn(this, SharingStarted.Lazily, null)

  /**
   * Stays null until both sources have emitted at least once, so consumers can tell "still
   * loading" apart from "no packages".
   */
  val allPackages = combine(declaredPackages, importedPackages) { declared, imported ->
    logger.info("Count of declared packages: ${declared?.size}, imported packages: ${imported?.size}")
    if (declared != null && imported != null) {
      // Runs on every emission where both sources are non-null, not only the first.
      synchronizationService.setAllPackagesCompleted()
    }
    // For example, 3 declared and 2 imported packages give a concatenated result of 5.
    if (declared == null || imported == null) null else declared + imported
  }.stateIn(this, SharingStarted.Lazily, null)

  private val synchronizationService: HeadlessSynchronizationService
    get() = HeadlessSynchronizationService.getInstance(project)

  private val debounceTimeoutMillis: Long
    get() {
      // Headless runs scan at once, so callers do not wait a second for each update.
      return if (synchronizationService.isHeadlessMode()) 0 else 1000
    }

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
    return allModels().declaredDependencies(psiFile)
  }

  override fun declaredDependencies(module: Module): List<PackageDeclaration> {
    return allModels().declaredDependencies(module)
  }

  override fun libraryDependencies(module: Module): List<LibraryDependency> {
    return allModels().libraryDependencies(module)
  }

  override fun refresh() {
    allModels().refresh()
  }

  override fun refresh(project: Project) {
    allModels().refresh(project)
  }

  /**
   * Builds a new aggregator per call, so it reflects the models supported at that moment.
   */
  private fun allModels(): ProjectDependenciesModuleAggregator {
    val applicableModels = ProjectDependenciesModel.supportedModels(project)

    return ProjectDependenciesModuleAggregator(applicableModels, this)
  }

  suspend fun scanProject() = smartReadAction(project) {
    // Here coroutineContext is the service's own scope, so a scan stops before it starts once the
    // service is disposed.
    coroutineContext.ensureActive()
    logger.debug("Start collecting declared dependencies for ", project.name)
    val packages = PackageService
      .getInstance(project)
      .scanAllModules()

    // The problems tab is refreshed as a side effect of every scan.
    if (packages.isNotEmpty()) {
      VulnerableDependenciesProblemTab.fillTabWithElements(project)
    } else {
      VulnerableDependenciesProblemTab.createEmptyPackagesTab(project)
    }
    packages
  }

  override fun dispose() {
    // Cancelling the scope stops the stateIn collectors and any scan in progress.
    coroutineContext.cancel()
  }

  @TestOnly
  fun getDeclaredDependenciesBlocking(): List<Package> {
    logger.info("Start collecting declared dependencies for ${project.name}")
    var declaredDependencies = emptyList<Package>()
    // Runs under a fresh progress indicator, which gives runBlockingCancellable a cancellation
    // source while it blocks the caller until the scan ends.
    ProgressManager.getInstance().runProcess({
      declaredDependencies = runBlockingCancellable {
        scanProject()
      }
    }, ProgressIndicatorBase())
    logger.info("Finish collecting declared dependencies for ${project.name}, found ${declaredDependencies.size} packages")
    return declaredDependencies
  }
}
