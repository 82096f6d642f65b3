/*
 * Presents several dependency models as one. Each model's module StateFlow is combined into one
 * eagerly shared StateFlow of merged module sets. Declaration, library and refresh calls are
 * forwarded to every model in set order, with a cancellation check before each model and list
 * results concatenated.
 */
package org.jetbrains.security.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.security.api.PackageDeclaration

class ProjectDependenciesModuleAggregator(
    dependenciesModels: Iterable<ProjectDependenciesModel>,
    coroutineScope: CoroutineScope
) : ProjectDependenciesModelSimplified {

    /**
     * Converting to a set drops duplicate models, so no model is queried or refreshed twice.
     */
    private val projectModels: Set<ProjectDependenciesModel> = dependenciesModels.toSet()

    override val modules: StateFlow<Set<ModuleModel>?>

    init {
        val flows = projectModels.map { it.modules }
        val flow = combine(flows) {
            aggregateModules(it.asList())
        }
        // The initial value is built from the models' current values, so readers see merged
        // modules before combine emits anything.
        modules = flow.stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            aggregateModules(projectModels.map { it.modules.value })
        )
    }

    /**
     * Merges the providers' module sets and drops duplicates; outside headless mode a null
     * provider counts as empty, so [{a}, null, {a,b}] gives {a,b}.
     */
    fun aggregateModules(modulesFromProviders: Iterable<Iterable<ModuleModel>?>): Set<ModuleModel>? {
        return buildList {
            modulesFromProviders.forEach {
                // In a headless environment a provider without modules makes the whole result null
                if (application.isHeadlessEnvironment && it == null) {
                    // This non-local return exits aggregateModules itself and skips the remaining
                    // providers.
                    return null
                }
                addAll(it ?: emptyList())
            }
        }.toSet()
    }

    override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> {
        return projectModels.flatMap {
            ProgressManager.checkCanceled()
            it.declaredDependencies(psiFile)
        }
    }

    override fun declaredDependencies(module: Module): List<PackageDeclaration> {
        return projectModels.flatMap {
            ProgressManager.checkCanceled()
            it.declaredDependencies(module)
        }
    }

    /**
     * Cancellation can stop the loop midway, leaving later models unrefreshed.
     */
    override fun refresh() {
        projectModels.forEach {
            ProgressManager.checkCanceled()
            it.refresh()
        }
    }

    override fun refresh(project: Project) {
        projectModels.forEach {
            ProgressManager.checkCanceled()
            it.refresh(project)
        }
    }

    override fun libraryDependencies(module: Module): List<LibraryDependency> {
        return projectModels.flatMap {
            ProgressManager.checkCanceled()
            it.libraryDependencies(module)
        }
    }
}
