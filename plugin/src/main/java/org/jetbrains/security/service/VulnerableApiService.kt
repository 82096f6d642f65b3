/*
 * Keeps, for one module, a map from qualified names to known vulnerabilities and answers lookups
 * against it. Library-table events and refresh() send signals into a rendezvous channel. Each
 * signal reloads the module's libraries, and the latest list is combined with the package
 * checker's vulnerability flow into a map held in a StateFlow. isVulnerable reads only that map's
 * current value. findVulnerabilities groups a library's vulnerabilities by path, and bindToFqn
 * resolves each path inside a smart read action.
 */
package org.jetbrains.security.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTable
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.jetbrains.security.createPackage
import org.jetbrains.security.model.LibraryDependency
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath

class VulnerableApiService(internal val module: Module) : Disposable, CoroutineScope, LibraryTable.Listener {
    internal val logger: Logger = Logger.getInstance(this::class.java)

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the whole
     * scope; the name carries the module name.
     */
    private val job = SupervisorJob() + CoroutineName("PackageChecker.VulnerableApiService.${module.name}")
    private val exceptionHandler: CoroutineExceptionHandler =
        VulnerableApiServiceExceptionHandler(CoroutineExceptionHandler.Key, this)
    /**
     * Uncaught failures in coroutines launched from this scope go to the exception handler.
     */
    override val coroutineContext = job + exceptionHandler

    // Each signal triggers a reload of the module's libraries
    private val librarySignal = Channel<Unit>(Channel.RENDEZVOUS)
    /**
     * mapLatest cancels a reload still running when a newer signal arrives, so only the newest
     * library list is emitted.
     */
    private val libraryFlow: SharedFlow<List<LibraryDependency>> = librarySignal.receiveAsFlow()
        .mapLatest {
            ModuleLibrariesProvider(this@VulnerableApiService)()
        }
        // Replays the latest list but starts with none, so nothing is bound before the libraries are read.
        .shareIn(this, SharingStarted.Lazily, 1)

    init {
        // Passing this as the parent disposable removes the listener when the service is disposed.
        LibraryTablesRegistrar.getInstance().getLibraryTable(module.project).addListener(this, this)
        // The channel is rendezvous, so this send suspends until the shared flow collects, which
        // only happens once the combine in createLibraryToVulnerabilitiesFlow subscribes.
        launch(job) { librarySignal.send(Unit) }
    }

    private val checker = PackageChecker.getInstance(module.project)

    internal val synchronizationService: HeadlessSynchronizationService
        get() = HeadlessSynchronizationService.getInstance(module.project)

    /**
     * Must stay below the checker property, because the flow built here reads checker when it is
     * collected.
     */
    private val libraryToVulnerabilityFlow: StateFlow<Map<String, List<Vulnerability>>> =
        createLibraryToVulnerabilitiesFlow()

    // Failures are retried; each published map tells headless waiters that collecting is complete.
    private fun createLibraryToVulnerabilitiesFlow(): StateFlow<Map<String, List<Vulnerability>>> {
        // Starts empty, so isVulnerable reports false until the first map is published.
        val stateFlow = MutableStateFlow<Map<String, List<Vulnerability>>>(emptyMap())
        launch {
            // combine emits only after both the library list and the checker's vulnerabilities
            // have produced a value, then again whenever either changes.
            libraryFlow.combine(checker.vulnerabilitiesFlow, LibraryToVulnerabilitiesMapper(this@VulnerableApiService))
                .retry(predicate = LibraryToVulnerabilitiesRetryPredicate(this@VulnerableApiService))
                .catch(LibraryToVulnerabilitiesFailureHandler(this@VulnerableApiService))
                .collect(LibraryToVulnerabilitiesPublisher(stateFlow, this@VulnerableApiService))
        }
        return stateFlow
    }

    companion object {
        @JvmStatic
        fun getInstance(module: Module): VulnerableApiService =
            module.getService(VulnerableApiService::class.java)
    }

    override fun afterLibraryAdded(newLibrary: Library) {
        super.afterLibraryAdded(newLibrary)
        // Sent from a new coroutine so the listener callback never suspends on the rendezvous
        // channel.
        launch { librarySignal.send(Unit) }
    }

    override fun beforeLibraryRemoved(library: Library) {
        super.beforeLibraryRemoved(library)
        launch { librarySignal.send(Unit) }
    }

    // Reloads the module's libraries, e.g. after a build system changed them.
    fun refresh() {
        launch { librarySignal.send(Unit) }
    }

    /**
     * Returns null when no package can be built for the library or its status is not Vulnerable.
     * Example: vulnerability A on paths p1 and p2 and B on p1 gives {p1: {A, B}, p2: {A}}.
     * Vulnerabilities without paths are skipped, so the result can hold an empty map.
     */
    internal fun findVulnerabilities(lib: LibraryDependency): LibraryVulnerablePaths? {
        val pkg = lib.createPackage() ?: return null
        val status = checker.packageStatus(pkg)
        val vulnerableStatus = status as? Vulnerable ?: return null
        val vulnerablePkg = vulnerableStatus.vulnerablePackage
        val pathToVulnerability = mutableMapOf<VulnerablePath, MutableList<Vulnerability>>()
        for (vulnerability in vulnerablePkg.vulnerabilities) {
            val vulnerablePaths = vulnerability.vulnerablePaths
                ?.flatMap { paths -> paths.vPath ?: emptyList() }
            if (vulnerablePaths.isNullOrEmpty()) continue
            for (path in vulnerablePaths) {
                pathToVulnerability.getOrPut(path) {
                    mutableListOf()
                }.add(vulnerability)
            }
        }
        // toSet drops a vulnerability listed twice under the same path.
        return LibraryVulnerablePaths(lib, pathToVulnerability.mapValues { it.value.toSet() })
    }

    /**
     * Each path is bound in its own smart read action, which waits until indexing is finished;
     * each binding adds its results to the shared set.
     */
    internal suspend fun bindToFqn(vulnerablePaths: LibraryVulnerablePaths): Set<VulnerableQualifiedName> {
        val project = module.project
        return mutableSetOf<VulnerableQualifiedName>().apply {
            vulnerablePaths.vulnerabilities.forEach { (path, vulnerabilityList) ->
                smartReadAction(
                    project,
                    VulnerablePathBinding(
                        vulnerablePaths, project, path, this, vulnerabilityList, this@VulnerableApiService
                    )
                )
            }
        }
    }

    override fun dispose() {
        // Cancelling the scope stops the library and vulnerability collection and any pending
        // signal sends.
        cancel("Disposing ${this::class.java}")
    }

    fun isVulnerable(fqn: String): VulnerableApiCallResult {
        val vulnerabilities = libraryToVulnerabilityFlow.value[fqn]
        // Treats an absent name and an empty list the same way, as not vulnerable.
        if (vulnerabilities.isNullOrEmpty()) {
            return VulnerableApiCallResult(false, emptyList())
        }
        return VulnerableApiCallResult(true, vulnerabilities)
    }
}
