/*
 * Long-running coroutine body that watches the checker's vulnerability map. For each non-empty map
 * it asks the daemon code analyzer to re-highlight every module's build file, so inspections see
 * new results. Build files are read from the model's module set at the moment a map arrives;
 * module changes alone trigger nothing. invoke returns only when the flow ends or its coroutine is
 * cancelled.
 */
package org.jetbrains.security.service

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.application.ReadAction
import com.intellij.psi.PsiManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.security.model.impl.ProjectDependenciesModelImpl

/**
 * Restarts highlighting of the dependency files whenever the vulnerabilities of a [checker] change to a non-empty map.
 */
internal class BuildFileHighlightingRestarter(
    private val checker: PackageChecker,
    private val dependenciesModel: ProjectDependenciesModelImpl,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // collectLatest cancels the restart pass for an older map as soon as a newer one arrives,
        // so only the latest vulnerabilities trigger highlighting.
        checker.vulnerabilitiesFlow.collectLatest {
            // An empty map triggers no restart, so clearing all vulnerabilities leaves existing
            // highlighting as it is.
            if (it.isEmpty()) {
                // Leaves only the handling of this value; collection continues with the next map.
                return@collectLatest
            }
            // Files are looked up inside a read action because PSI must be read under the read
            // lock.
            ReadAction.compute<Unit, Throwable> {
                // Both are per-project services, fetched once per pass.
                val psiManager = PsiManager.getInstance(checker.project)
                val daemonCodeAnalyzer = DaemonCodeAnalyzer.getInstance(checker.project)
                // Files with no PSI file are dropped by mapNotNull and get no restart.
                dependenciesModel.modules.value.orEmpty().mapNotNull { it.buildFile }.mapNotNull(psiManager::findFile).forEach(daemonCodeAnalyzer::restart)
            }
        }
    }
}
