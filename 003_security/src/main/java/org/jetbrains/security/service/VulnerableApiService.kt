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
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.jetbrains.security.createPackage
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.problems.vulnerabilities.VulnerablePath

class VulnerableApiService(private val module: Module) : Disposable, CoroutineScope, LibraryTable.Listener {
    internal val logger: Logger = Logger.getInstance(this::class.java)

    private val job = SupervisorJob() + CoroutineName("PackageChecker.VulnerableApiService.${module.name}")
    private val exceptionHandler: CoroutineExceptionHandler =
        VulnerableApiServiceSpecialInlinedCoroutineExceptionHandlerClosure(CoroutineExceptionHandler.Key, this)
    override val coroutineContext = job + exceptionHandler

    // Each signal triggers a reload of the module's libraries
    private val librarySignal = Channel<Unit>(Channel.RENDEZVOUS)
    /**
     * The list is rebuilt from scratch per signal; mapLatest drops an in-progress rebuild when a
     * newer signal arrives, so only the latest library set is published.
     */
    private val libraryFlow: StateFlow<List<Library>> = librarySignal.receiveAsFlow()
        .mapLatest {
            mutableListOf<Library>().apply {
                ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { lib -> add(lib) }
            }
        }
        .stateIn(this, SharingStarted.Lazily, emptyList())

    init {
        // Passing this as the parent disposable removes the listener when the service is disposed.
        LibraryTablesRegistrar.getInstance().getLibraryTable(module.project).addListener(this, this)
        // A rendezvous send suspends until the flow consumes it, so the initial load is sent from
        // a coroutine rather than blocking init.
        launch(job) { librarySignal.send(Unit) }
    }

    private val checker = PackageChecker.getInstance(module.project)

    /**
     * Recomputed whenever the library list or the checker's vulnerability data changes; the
     * checker value itself is ignored and re-read through packageStatus. Eagerly started so
     * isVulnerable sees results without a collector.
     */
    private val libraryToVulnerabilityFlow: StateFlow<Map<String, List<Vulnerability>>> =
        libraryFlow.combine(checker.vulnerabilitiesFlow) { libraries, _ ->
            libraries.flatMap { lib ->
                findVulnerabilities(lib)?.let { bindToFqn(it) } ?: emptySet()
            }
                .groupBy({ it.fqn }, { it.vulnerabilities })
                .mapValues { it.value.flatten() }
        }.stateIn(this, SharingStarted.Eagerly, emptyMap())

    companion object {
        @JvmStatic
        fun getInstance(module: Module): VulnerableApiService =
            module.getService(VulnerableApiService::class.java)
    }

    override fun afterLibraryAdded(newLibrary: Library) {
        super.afterLibraryAdded(newLibrary)
        // Sent asynchronously because the listener callback must not suspend; the reload reads
        // module order entries again.
        launch { librarySignal.send(Unit) }
    }

    override fun beforeLibraryRemoved(library: Library) {
        super.beforeLibraryRemoved(library)
        launch { librarySignal.send(Unit) }
    }

    private fun findVulnerabilities(lib: Library): LibraryVulnerablePaths? {
        // Libraries that cannot be mapped to a package, or that are not reported as vulnerable,
        // contribute nothing.
        val pkg = createPackage(lib) ?: return null
        val status = checker.packageStatus(pkg)
        val vulnerableStatus = status as? Vulnerable ?: return null
        val vulnerablePkg = vulnerableStatus.vulnerablePackage
        val pathToVulnerability = mutableMapOf<VulnerablePath, MutableList<Vulnerability>>()
        for (vulnerability in vulnerablePkg.vulnerabilities) {
            val vulnerablePaths = vulnerability.vulnerablePaths
                ?.flatMap { paths -> paths.vPath ?: emptyList() }
            // Vulnerabilities without any path cannot be bound to a name and are skipped.
            if (vulnerablePaths.isNullOrEmpty()) continue
            for (path in vulnerablePaths) {
                // One path can belong to several vulnerabilities, so each path collects all of
                // them.
                pathToVulnerability.getOrPut(path) {
                    mutableListOf()
                }.add(vulnerability)
            }
        }
        return LibraryVulnerablePaths(lib, pathToVulnerability)
    }

    private suspend fun bindToFqn(libraryVulnerablePaths: LibraryVulnerablePaths): Set<VulnerableQualifiedName> {
        val project = module.project
        return mutableSetOf<VulnerableQualifiedName>().apply {
            libraryVulnerablePaths.vulnerabilities.forEach { (path, vulnerabilityList) ->
                smartReadAction(
                    project,
                    VulnerableApiServiceBindToFqnClosure2x1x1(
                        path, project, libraryVulnerablePaths, this, vulnerabilityList, this@VulnerableApiService
                    )
                )
            }
        }
    }

    override fun dispose() {
        // Cancels every coroutine of this service, including both state flows.
        cancel("Disposing ${this::class.java}")
    }

    fun isVulnerable(fqn: String): VulnerableApiCallResult {
        val vulnerabilities = libraryToVulnerabilityFlow.value[fqn]
        // Unknown names and empty lists both count as not vulnerable.
        if (vulnerabilities.isNullOrEmpty()) {
            return VulnerableApiCallResult(false, emptyList())
        }
        return VulnerableApiCallResult(true, vulnerabilities)
    }
}
