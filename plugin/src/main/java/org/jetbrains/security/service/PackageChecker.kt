/*
 * Keeps a per-project map from each dependency package to its latest vulnerability check result
 * and refreshes it on a timer. A ticker firing every refreshTime milliseconds is combined with the
 * non-null package stream of ProjectDependenciesModelImpl, and PackageCheckedStateCollector writes
 * the results into the state flow exposed as vulnerabilitiesFlow. updateCache reuses results
 * younger than refreshTime and sends only the rest to the repository from getRepository.
 * Properties initialize in textual order, so timerFlow must exist before vulnerabilitiesFlow is
 * built, and the restarter is launched only after both. Every coroutine runs in the service's own
 * scope and is cancelled by dispose.
 */
package org.jetbrains.security.service

import com.intellij.internal.statistic.DeviceIdManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import java.time.LocalDateTime
import java.util.Date
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.security.ApplicationMode.EAP
import org.jetbrains.security.ApplicationMode.ErrorGettingAppMode
import org.jetbrains.security.ApplicationMode.IdeCommandLine
import org.jetbrains.security.ApplicationMode.IdeHeadlessService
import org.jetbrains.security.ApplicationMode.Internal
import org.jetbrains.security.ApplicationMode.Nightly
import org.jetbrains.security.ApplicationMode.User
import org.jetbrains.security.ClientData
import org.jetbrains.security.PackageCheckerBundle
import org.jetbrains.security.RegistryKeys
import org.jetbrains.security.VulnerabilitiesRepository
import org.jetbrains.security.exceptions.AnalysisException
import org.jetbrains.security.model.RemoteConfig
import org.jetbrains.security.model.ResourceUrl
import org.jetbrains.security.model.VulnerabilitiesRepositoryServer
import org.jetbrains.security.model.impl.ProjectDependenciesModelImpl
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.toolwindow.controller.PackageCheckerViewService

@Service
@ObsoleteCoroutinesApi
class PackageChecker(internal val project: Project) : Disposable, CoroutineScope {
    /**
     * If the registry database URL differs from the RemoteConfig default, it becomes the database
     * URL with a one-year lifetime, before any repository is created.
     */
    init {
        with(RemoteConfig) {
            val registryDatabaseUrl = RegistryKeys.databaseUrl
            if (defaultDbUrl.url != registryDatabaseUrl) {
                val timeToLive = LocalDateTime.now().plusYears(1)
                setDbUrl(ResourceUrl(registryDatabaseUrl, timeToLive))
            }
        }
    }

    /**
     * A SupervisorJob keeps one failing child, such as a reportFP launch, from cancelling the
     * ticker or the collector.
     */
    override val coroutineContext = SupervisorJob() + CoroutineName("VulnerabilitiesPackageChecker")

    companion object {
        fun getInstance(project: Project): PackageChecker = project.service<PackageChecker>()
    }

    internal val logger: Logger = Logger.getInstance(this::class.java)

    /**
     * Stays true until an error notification has actually been shown; after that, server errors
     * stay silent.
     */
    private val shouldNotifyOnError = MutableStateFlow(true)

    private val userId = project.service<UidProvider>().uid
    private val deviceToken = DeviceIdManager.getOrGenerateId(PackageCheckerDeviceIdToken(), "PackageChecker")
    /**
     * The ApplicationMode ordinal is computed once here and sent in every ClientData.
     */
    internal val applicationModeLiteral = obtainApplicationModeLiteral()
    // 3 hours
    private var refreshTime = 10800000L

    /**
     * Emits immediately, then every refreshTime ms, and stops with the service scope; it must be
     * declared above vulnerabilitiesFlow, which reads it during construction.
     */
    private val timerFlow = ticker(refreshTime, initialDelayMillis = 0,
        context = coroutineContext).receiveAsFlow()
    /**
     * The backing map holds Checked values; StateFlow's covariance lets it be exposed as
     * PackageStatus.
     */
    val vulnerabilitiesFlow: StateFlow<Map<Package, PackageStatus>> = createCheckedPackagesFlow()

    init {
        val dependenciesModel = project.service<ProjectDependenciesModelImpl>()
        launch(block = BuildFileHighlightingRestarter(this@PackageChecker, dependenciesModel))
    }

    /**
     * Shows the error notification if still allowed, then returns true only for AnalysisException,
     * after waiting 60 seconds; any other throwable yields false at once.
     */
    private suspend fun retryChecking(t: Throwable): Boolean {
        showServerErrorMessage()
        if (t !is AnalysisException) {
            logger.warn("Unexpected exception", t)
            return false
        }
        logger.warn("Server exception", t)
        delay(60000L)
        return true
    }

    /**
     * Every package first gets Safe with one shared timestamp; map plus lets right-hand entries
     * win, so with packages a and b and a finding for b the result is {a: Safe, b: Vulnerable}.
     */
    private suspend fun checkPackages(packagesToCheck: Iterable<Package>): Map<Package, Checked> {
        val checkTime = Date()
        val repository = getRepository()
        val vulnerable = repository.getVulnerabilities(packagesToCheck).associate {
            it.pkg to Vulnerable(it, checkTime)
        }
        val result = packagesToCheck.associateWith { Safe(it, checkTime) }
        return result + vulnerable
    }

    /**
     * A package missing from the latest map reads as Unchecked instead of null.
     */
    fun packageStatus(pkg: Package): PackageStatus = vulnerabilitiesFlow.value[pkg] ?: Unchecked(pkg)

    /**
     * Blocks the caller, cancellably. With a Safe, b Vulnerable and c unknown, only [c] is
     * queried, b adds its stored vulnerablePackage and a adds nothing.
     */
    fun getVulnerabilities(packages: List<Package>) = runBlockingCancellable {
        val foundVulnerabilities = vulnerabilitiesFlow.value
        val (checked, unchecked) = packages.partition { foundVulnerabilities[it] is Checked }
        getRepository().getVulnerabilities(unchecked) + checked.mapNotNull {
            (foundVulnerabilities[it] as? Vulnerable)?.vulnerablePackage
        }
    }

    /**
     * Starts as an empty map; combine re-emits on every tick and on every package change, so a
     * check runs as soon as packages first arrive.
     */
    private fun createCheckedPackagesFlow() : StateFlow<Map<Package, Checked>> {
        val allPackages = project.service<ProjectDependenciesModelImpl>().allPackages.filterNotNull()
        val check = MutableStateFlow<Map<Package, Checked>>(emptyMap())
        launch {
            timerFlow.combine(allPackages, PackagesOnTimerTick())
                .collect(PackageCheckedStateCollector(check, this@PackageChecker))
        }
        return check
    }

    internal suspend fun updateCache(packages: Iterable<Package>, cache: Map<Package, Checked>): Map<Package, Checked> {
        // Empty input returns an empty map, which drops every cached entry.
        if (packages.none()) return emptyMap()

        // With refreshTime at 3 hours, an entry checked 1 hour ago is kept and one checked 4 hours
        // ago is rechecked.
        val updateTimeThreshold = Date().time - refreshTime

        // The first list holds cached packages checked after the threshold (within refreshTime), and they
        // are not queried again. Packages with no cache entry always go to the second list.
        val (checkedPkgList, packagesToCheck) = packages.partition {
            // Throws CancellationException when the scope is cancelled, so a long package list
            // stops partitioning early.
            coroutineContext.ensureActive()
            val checkTime = cache[it]?.checkTime
            checkTime != null && checkTime.time > updateTimeThreshold
        }
        val checkedPkg = checkedPkgList.toSet()

        // Fresh results plus the still-valid cache; cache entries for packages no longer listed
        // are dropped.
        return checkPackages(packagesToCheck) + cache.filterKeys { it in checkedPkg }
    }

    /**
     * Runs detached; IllegalStateException is logged at debug and other exceptions at warn, so
     * neither reaches the scope.
     */
    fun reportFP(pkg: Package, vulnerability: Vulnerability) {
        launch {
            try {
                getRepository().reportFalsePositive(pkg, vulnerability)
            } catch (e: IllegalStateException) {
                logger.debug("Failed to report false-positive", e)
            } catch (e: Exception) {
                logger.warn("Caught unexpected exception during reporting false-positive " +
                        "vulnerability data", e)
            }
        }
    }

    /**
     * Recomputes the mode on each call instead of reading applicationModeLiteral.
     */
    fun isHeadlessMode() : Boolean = obtainApplicationModeLiteral() == IdeHeadlessService.ordinal

    private fun obtainApplicationModeLiteral() : Int = try {
        with(ApplicationManager.getApplication()) {
            // Branch order matters: headless or unit-test mode wins over all others, and EAP
            // together with internal maps to Nightly before the single-flag checks.
            when {
                isHeadlessEnvironment || isUnitTestMode -> IdeHeadlessService
                isCommandLine -> IdeCommandLine
                isEAP && isInternal -> Nightly
                isEAP -> EAP
                isInternal -> Internal
                else -> User
            }
        }
    } catch (e: Exception) {
        logger.debug(e)
        // Any exception while reading the application yields ErrorGettingAppMode.
        ErrorGettingAppMode
    }.ordinal

    /**
     * A new repository object is built on each call, from the DB URL current at that moment.
     */
    private suspend fun getRepository(): VulnerabilitiesRepository =
        if (RegistryKeys.useJba) {
            // In the useJba mode, a missing user id means EmptyServer; otherwise the v2 endpoint
            // is used with the user id.
            if (userId == null) {
                EmptyServer
            } else {
                val clientData = ClientData(userId, deviceToken, applicationModeLiteral)
                VulnerabilitiesRepositoryServer(clientData, RemoteConfig.getDbUrl(), "/api/v2/vulnerabilities/cx")
            }
        } else {
            try {
                // Outside useJba, the v3 endpoint gets no user id, and a constructor failure falls
                // back to EmptyServer.
                val clientData = ClientData(null, deviceToken, applicationModeLiteral)
                VulnerabilitiesRepositoryServer(clientData, RemoteConfig.getDbUrl(), "/api/v3/vulnerabilities/cx")
            } catch (error: Exception) {
                logger.warn("Can't get VulnerabilitiesRepositoryServer for PackageChecker", error)
                EmptyServer
            }
        }

    private suspend fun showServerErrorMessage() {
        shouldNotifyOnError.update {
            if (it) {
                val viewService = PackageCheckerViewService.getInstance(project)
                val message = PackageCheckerBundle.message("notification.dependency.checker.error.message.fail")
                // The flag becomes false once tryShowErrorNotification reports success, so the
                // message is shown at most once after success.
                !viewService.tryShowErrorNotification(message)
            } else {
                false
            }
        }
    }

    /**
     * Shown unconditionally, without the shouldNotifyOnError gate.
     */
    private fun showMissedAuthDataNotification() {
        val viewService = PackageCheckerViewService.getInstance(project)
        val message = PackageCheckerBundle.message("notification.dependency.checker.error.message.jba.acoount")
        viewService.showErrorNotification(message)
    }

    override fun dispose() {
        // Cancelling the job stops the ticker, the collector, the restarter and any pending
        // reportFP launches.
        coroutineContext.cancel()
    }
}
