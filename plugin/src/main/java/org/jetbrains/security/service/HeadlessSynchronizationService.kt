/*
 * Lets headless runs block until three stages finish in turn: all packages gathered, cache
 * updated, vulnerabilities collected. Each stage is a one-shot deferred, and a stage's setter
 * completes it only once the stage before it is complete, so a signal that comes too early is
 * dropped rather than queued. The waiting methods block the calling thread up to a registry-set
 * timeout, and only in headless mode; otherwise they return false at once.
 */
package org.jetbrains.security.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import org.jetbrains.security.ApplicationMode
import org.jetbrains.security.RegistryKeys
import kotlin.time.Duration

@Service(Service.Level.PROJECT)
class HeadlessSynchronizationService(private val project: Project) {
    private val timeout: Duration = RegistryKeys.synchronizationTimeout
    private val allPackagesCompleted: CompletableDeferred<Boolean> = CompletableDeferred()
    private val updateCacheCompleted: CompletableDeferred<Boolean> = CompletableDeferred()
    private val collectVulnerabilitiesCompleted: CompletableDeferred<Boolean> = CompletableDeferred()

    fun setAllPackagesCompleted() {
        allPackagesCompleted.complete(true)
    }

    fun setUpdateCacheCompleted() {
        // An update signal that arrives before all packages are marked complete is ignored.
        if (allPackagesCompleted.isCompleted) {
            updateCacheCompleted.complete(true)
        }
    }

    /**
     * The value given here is what waitForCollectVulnerabilitiesCompleted returns to a blocked
     * caller.
     */
    fun setCollectVulnerabilitiesCompleted(successfully: Boolean) {
        if (updateCacheCompleted.isCompleted) {
            collectVulnerabilitiesCompleted.complete(successfully)
        }
    }

    fun stopWaitingForCollectVulnerabilitiesCompleted() {
        logger.info("stop waiting for collectVulnerabilitiesCompleted")
        // complete has no effect on an already completed deferred, so an earlier result stands;
        // otherwise current waiters wake with false.
        collectVulnerabilitiesCompleted.complete(false)
    }

    fun isHeadlessMode(): Boolean {
        val packageChecker = PackageChecker.getInstance(project)
        // applicationModeLiteral is compared against the enum ordinal, so it must hold an ordinal,
        // not a name.
        return packageChecker.applicationModeLiteral == ApplicationMode.IdeHeadlessService.ordinal
    }

    fun waitForCollectVulnerabilitiesCompleted(): Boolean {
        return waitForHeadlessSynchronization(collectVulnerabilitiesCompleted, "collectVulnerabilitiesCompleted")
    }

    fun waitForUpdateCacheCompleted(): Boolean {
        return waitForHeadlessSynchronization(updateCacheCompleted, "updateCacheCompleted")
    }

    private fun waitForHeadlessSynchronization(completable: CompletableDeferred<Boolean>, completableName: String): Boolean {
        // Returns false without waiting when not headless, and also when the stage is already
        // complete, even if it completed with true.
        return if (isHeadlessMode() && !completable.isCompleted) {
            runBlockingCancellable {
                try {
                    withTimeout(timeout) {
                        logger.debug("start waiting for synchronization on $completableName")
                        completable.await()
                    }
                } catch (e: TimeoutCancellationException) {
                    logger.error("timeout occurred while waiting for synchronization on $completableName, timeout is $timeout", e)
                    // Marking the stage complete makes later waits return false at once without
                    // blocking, and any later setter call on it has no effect.
                    completable.complete(false)
                    false
                }
            }
        } else {
            logger.debug("do not need to wait for headless synchronization on $completableName")
            false
        }
    }

    companion object {
        val logger: Logger = Logger.getInstance(HeadlessSynchronizationService::class.java)

        /**
         * error throws IllegalStateException when the service is not registered for this project.
         */
        fun getInstance(project: Project): HeadlessSynchronizationService {
            return project.getService(HeadlessSynchronizationService::class.java)
                ?: error(
                    "Cannot find service ${HeadlessSynchronizationService::class.java.name} in $project " +
                        "(classloader=${HeadlessSynchronizationService::class.java.classLoader}"
                )
        }
    }
}
