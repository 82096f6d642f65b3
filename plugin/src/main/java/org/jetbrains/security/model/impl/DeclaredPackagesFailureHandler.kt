/*
 * Provides the shared logger of the model implementation package. Also provides a catch handler
 * for the declared-packages flow that turns a failure into a warning plus one empty list.
 */
package org.jetbrains.security.model.impl

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.security.package_.Package

/**
 * The log of ProjectDependenciesModelImpl.
 */
internal val logger: Logger = Logger.getInstance(ProjectDependenciesModelImpl::class.java)

/**
 * A failed scan of the build files is logged and counts as no declared packages, so the package
 * list still completes.
 */
internal class DeclaredPackagesFailureHandler : suspend (FlowCollector<List<Package>>, Throwable) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<Package>>, error: Throwable) {
        logger.warn("Cannot collect declared dependencies", error)
        // Being a catch handler, this value is the last the flow emits; upstream is not restarted.
        collector.emit(emptyList())
    }
}
