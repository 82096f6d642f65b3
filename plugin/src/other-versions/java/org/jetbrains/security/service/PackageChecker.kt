/*
 * Keeps a per-project map from dependency packages to their vulnerability check results and serves
 * it to callers. A ticker fires once per refreshTime and is combined with the project's package
 * flow. The result feeds a collector that writes into that map. updateCache keeps entries that are
 * still fresh and sends the rest to the repository through checkPackages. getRepository builds a
 * remote server from the user id, device token and application mode, or uses EmptyServer when
 * there is no user id. Failures go through retryChecking and an error notification guarded by
 * shouldNotifyOnError.
 */
package org.jetbrains.security.service

import com.intellij.internal.statistic.DeviceIdManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import io.ktor.client.features.ClientRequestException
import java.time.LocalDateTime
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.security.ApplicationMode
import org.jetbrains.security.ClientData
import org.jetbrains.security.RegistryKeys
import org.jetbrains.security.RemoteConfig
import org.jetbrains.security.ResourceUrl
import org.jetbrains.security.VulnerabilitiesRepository
import org.jetbrains.security.VulnerabilitiesRepositoryServer
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.exceptions.AnalysisException
import org.jetbrains.security.model.impl.ProjectDependenciesModelImpl
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.jetbrains.security.toolwindow.controller.PackageCheckerViewService

/**
 * Project-level service that is also its own CoroutineScope. Property initializers and init blocks
 * run in textual order, so coroutineContext and timerFlow must stay declared above
 * vulnerabilitiesFlow, whose initializer launches the collecting coroutine.
 */
@Service
@ObsoleteCoroutinesApi
class PackageChecker(internal val project: Project) : Disposable, CoroutineScope {

  companion object {
    fun getInstance(project: Project): PackageChecker {
      return project.service()
    }
  }

  /**
   * Runs before the property initializers below it. The overriding entry replaces the shared
   * RemoteConfig.dbUrl and is marked valid for one year from now.
   */
  init {
    // a registry url that differs from the default one overrides the DB url
    val dbUrl = RegistryKeys.getDatabaseUrl()
    if (RemoteConfig.defaultDbUrl.url != dbUrl) {
      RemoteConfig.dbUrl = ResourceUrl(dbUrl, LocalDateTime.now().plusYears(1))
    }
  }

  /**
   * SupervisorJob lets one child coroutine fail without cancelling the others or the scope.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName("VulnerabilitiesPackageChecker")

  internal val logger = Logger.getInstance(this::class.java)

  private val shouldNotifyOnError = MutableStateFlow(true)

  /**
   * May be null, in which case getRepository falls back to EmptyServer.
   */
  private val userId = project.service<UidProvider>().uid

  private val deviceToken = DeviceIdManager.getOrGenerateId(PackageCheckerDeviceIdToken(), "PackageChecker")

  private val applicationModeLiteral = obtainApplicationModeLiteral()

  /**
   * The ticker reads this once when it is built, so a later change alters only the freshness
   * threshold in updateCache, not the tick period.
   */
  private var refreshTime: Long = 3 * 60 * 60 * 1000 // 3 hours

  /**
   * Emits at once (zero initial delay) and then once per refreshTime; it is built on this scope's
   * context, so dispose stops it too.
   */
  private val timerFlow: Flow<Unit> = ticker(refreshTime, 0L, coroutineContext).receiveAsFlow()

  /**
   * Always tries the error notification first. It returns true after a one-minute pause for
   * AnalysisException, signalling a retry, and false for any other exception.
   */
  private suspend fun retryChecking(exception: Throwable): Boolean {
    showServerErrorMessage()
    when (exception) {
      is AnalysisException -> {
        logger.warn("Server exception", exception)
        delay(60_000) // 1 min
        return true
      }
      else -> {
        logger.warn("Unexpected exception", exception)
        return false
      }
    }
  }

  /**
   * Every requested package starts as Safe, and the repository's results replace those entries
   * because the right operand of map plus wins on equal keys. For example, checking A and B when
   * only B comes back gives A→Safe and B→Vulnerable, both stamped with one checkTime.
   */
  private suspend fun checkPackages(packagesToCheck: Iterable<Package>): Map<Package, Checked> {
    val checkTime = Date()
    return getRepository().getVulnerabilities(packagesToCheck)
      .associate { it.pkg to Vulnerable(it, checkTime) }
      .let { vulners ->
        packagesToCheck.associateWith { Safe(it, checkTime) } + vulners
      }
  }

  /**
   * Returns Unchecked when the package has no entry yet.
   */
  fun packageStatus(pkg: Package): PackageStatus {
    return vulnerabilitiesFlow.value[pkg] ?: Unchecked(pkg)
  }

  /**
   * Blocks the calling thread. Packages whose cache entry is Checked reuse it, and only Vulnerable
   * entries add to the result. All other packages go to the repository in a single call, and their
   * results are not written to the cache.
   */
  fun getVulnerabilities(packages: List<Package>): List<VulnerablePackage> = runBlocking {
    val vulnerabilitiesCache = vulnerabilitiesFlow.value
    val (checked, unchecked) = packages.partition { vulnerabilitiesCache[it] is Checked }
    val immediateResult = getRepository().getVulnerabilities(unchecked)
    val cachedResult = checked
      .mapNotNull { (vulnerabilitiesCache[it] as? Vulnerable)?.vulnerablePackage }

    return@runBlocking immediateResult + cachedResult
  }

  /**
   * The mutable map starts empty and is handed to the collector together with this checker;
   * callers only get the read-only StateFlow view.
   */
  private fun createCheckedPackagesFlow(): StateFlow<Map<Package, Checked>> {
    val packagesFlow = project.service<ProjectDependenciesModelImpl>().allPackages
    val vulnerabilitiesFlow: MutableStateFlow<Map<Package, Checked>> = MutableStateFlow(emptyMap())
    launch {
      timerFlow.combine(packagesFlow, PackagesOnTimerTick())
        .collect(PackageCheckerCreateCheckedPackagesFlowInvokeSuspendInlinedCollectClosure1x1(vulnerabilitiesFlow, this@PackageChecker))
    }

    return vulnerabilitiesFlow
  }


  /**
   * A new server object is built on each call, so a changed RemoteConfig URL is used by the next
   * request.
   */
  private suspend fun getRepository(): VulnerabilitiesRepository =
    if (userId == null) {
      EmptyServer
    }
    else {
      VulnerabilitiesRepositoryServer(
        url = RemoteConfig.getDbUrl(),
        apiPath = "/api/v2/vulnerabilities/cx",
        userIdentity = ClientData(userId, deviceToken, applicationModeLiteral)
      )
    }


  /**
   * Returns updatedCache
   */
  internal suspend fun updateCache(packages: Iterable<Package>, cache: Map<Package, Checked>): Map<Package, Checked> {
    // An empty input returns an empty map, which drops every cached entry.
    if (packages.none()) {
      return emptyMap()
    }

    val updateTimeThreshold = Date().time - refreshTime
    // A package stays cached only when it has a check time after now minus refreshTime; a package
    // with no cache entry goes to packagesToCheck. Example: with refreshTime at 3 hours, an entry
    // checked at 10:00 and evaluated at 12:00 is compared against 9:00.
    val (cachedPackages, packagesToCheck) = packages.partition { pkg -> (cache[pkg]?.checkTime?.time ?: return@partition false) > updateTimeThreshold }

    val cachedPackagesSet = cachedPackages.toSet()
    // The two partitions are disjoint, so the keys never overlap, and cache entries for packages
    // not in the input are dropped.
    return checkPackages(packagesToCheck) + cache.filterKeys { it in cachedPackagesSet }
  }

  val vulnerabilitiesFlow: StateFlow<Map<Package, PackageStatus>> = createCheckedPackagesFlow()

  init {
    val dependenciesModel = project.service<ProjectDependenciesModelImpl>()
    // Runs after every property above has been initialized, so the restarter is handed a fully
    // built checker.
    launch(block = BuildFileHighlightingRestarter(this, dependenciesModel))
  }

  /**
   * Fire-and-forget: ClientRequestException is logged at debug level, any other exception as a
   * warning, and nothing reaches the caller.
   */
  fun reportFP(pkg: Package, vulnerability: Vulnerability) {
    launch {
      try {
        getRepository().reportFalsePositive(pkg, vulnerability)
      }
      catch (e: ClientRequestException) {
        logger.debug("Failed to report false-positive", e)
      }
      catch (e: Exception) {
        logger.warn("Caught unexpected exception during reporting false-positive vulnerability data", e)
      }
    }
  }

  /**
   * @return a Int encoded [ApplicationMode] value
   */
  private fun obtainApplicationModeLiteral(): Int {
    // Branch order matters: headless or unit-test mode wins over command line, and EAP together
    // with internal maps to Nightly before the single-flag cases are tried.
    val modeLiteral = try {
      with(ApplicationManager.getApplication()) {
        when {
          isHeadlessEnvironment || isUnitTestMode -> ApplicationMode.IdeHeadlessService
          isCommandLine -> ApplicationMode.IdeCommandLine
          isEAP && isInternal -> ApplicationMode.Nightly
          isEAP -> ApplicationMode.EAP
          isInternal -> ApplicationMode.Internal
          else -> ApplicationMode.User
        }
      }
    }
    catch (e: Exception) {
      logger.debug(e)
      ApplicationMode.ErrorGettingAppMode
    }
    // The ordinal follows the declaration order of ApplicationMode, so reordering that enum
    // changes the number sent in ClientData.
    return modeLiteral.ordinal
  }

  private suspend fun showServerErrorMessage() {
    // Once a notification is shown the flag turns false and later errors stay silent. If showing
    // fails, the flag stays true so the next error tries again.
    shouldNotifyOnError.update { shouldNotify ->
      if (shouldNotify) {
        val hasMessageShown = PackageCheckerViewService.getInstance(project)
          .tryShowErrorNotification(
            """
            Dependency Checker fails to check dependencies for vulnerabilities
            Local vulnerabilities cache will be used (it could be incomplete and/or outdated)
            See logs for details
            """.trimIndent()
          )
        // keep shouldNotifyOnError in consistent state
        !hasMessageShown
      }
      else {
        shouldNotify
      }
    }
  }

  private fun showMissedAuthDataNotification() {
    PackageCheckerViewService.getInstance(project)
      .showErrorNotification("Dependency Checker requires JetBrains Account to work")
  }

  /**
   * Cancelling the context's job stops the ticker and every coroutine launched in this scope.
   */
  override fun dispose() {
    coroutineContext.cancel()
  }
}
