/*
 * Base for project-wide dependency models, holding modules keyed by id in a nullable StateFlow and
 * exposing their values as a set. Subclasses supply getAllModules. Calling init or refresh
 * launches a coroutine in this scope that loads the modules and merges them in, reusing known
 * instances.
 */
package org.jetbrains.security.model.impl

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.security.model.ModuleModel
import org.jetbrains.security.model.ProjectDependenciesModel

abstract class ProjectDependenciesModelBase<M : MutableModuleModel>(final override val coroutineContext: CoroutineContext) :
    ProjectDependenciesModel, CoroutineScope {

    // Null until the first load finishes, so a headless check waits for it.
    private val _moduleById = MutableStateFlow<Map<String, M>?>(null)
    /**
     * Eager sharing starts collecting at once; an empty map gives an empty set, not null.
     */
    final override val modules: StateFlow<Set<ModuleModel>?> =
        _moduleById.map { it?.values?.toSet() }.stateIn(CoroutineScope(coroutineContext), SharingStarted.Eagerly, null)

    protected fun setModules(modules: Iterable<M>) {
        // With duplicate ids in the input, the later module wins.
        val newModules = modules.associateByTo(HashMap()) { it.id }
        _moduleById.update { oldMap ->
            // Reuse already known module instances, refreshing only their dependencies
            newModules.mapValues { (id, newModule) ->
                val existing = oldMap.orEmpty().getOrDefault(id, newModule)
                // Example: old map has "a" as A1, input has A2 with deps {x}; result maps "a" to
                // A1 now holding {x}. Ids missing from the input are dropped.
                existing.setDependencies(newModule.dependencies.value)
                existing
            }
        }
    }

    /**
     * Overwrites any module with the same id; if nothing has loaded yet this creates the map,
     * making modules non-null.
     */
    protected fun addModule(moduleModel: M) {
        _moduleById.update { oldMap ->
            oldMap.orEmpty().toMutableMap().apply {
                set(moduleModel.id, moduleModel)
            }
        }
    }

    protected abstract fun getAllModules(): Iterable<M>
    /**
     * Each call starts an independent load, so overlapping loads apply their results in completion
     * order.
     */
    protected fun init() = launch {
        setModules(getAllModules())
    }

    /**
     * Returns immediately without waiting for the reload.
     */
    override fun refresh() {
        init()
    }

}
