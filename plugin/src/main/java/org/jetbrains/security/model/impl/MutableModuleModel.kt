/*
 * Models one module of the dependency view. Its identity is its id, platform module and build
 * file. It also holds a replaceable dependency set, published as a StateFlow. Its DataContext
 * answers navigation and project lookups, so IDE actions can open the build file when there is one
 * and otherwise the platform module. Equality and hashing ignore dependencies, so an instance
 * stays equal to itself across dependency updates.
 */
package org.jetbrains.security.model.impl

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleNavigatable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.security.model.Dependency
import org.jetbrains.security.model.ModuleModel

open class MutableModuleModel(
    override val id:String,
    override val platformModule:Module?,
    override val buildFile:VirtualFile?,
    private val project:Project
) : ModuleModel{

    private val _dependencies = MutableStateFlow<Set<Dependency>>(emptySet())
    override val dependencies: StateFlow<Set<Dependency>> = _dependencies

    /**
     * Navigatable is built anew on every lookup, so it reflects the current PSI; any key other
     * than navigatable or project yields null.
     */
    override val dataContext: DataContext = DataContext {
            when {
                CommonDataKeys.NAVIGATABLE.`is`(it) -> {
                    createNavigatable()
                }
                CommonDataKeys.PROJECT.`is`(it) -> project
                else -> null
            }

        }
    /**
     * Replaces the whole set rather than merging, collapsing duplicates; returns this so calls can
     * be chained.
     */
    fun setDependencies(dependencyList: Iterable<Dependency>):MutableModuleModel{
        _dependencies.update { dependencyList.toSet() }
        return this
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a plain
     * MutableModuleModel even with identical fields.
     */
    override fun equals(other:Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MutableModuleModel

        if (id != other.id) return false
        if (platformModule != other.platformModule) return false
        if (buildFile != other.buildFile) return false

        return true
    }

    /**
     * Uses the same three fields as equals, keeping hash-based maps consistent.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (platformModule?.hashCode() ?: 0)
        result = 31 * result + (buildFile?.hashCode() ?: 0)
        return result
    }

    private fun createNavigatable():Navigatable?{
        return when{
            // If findFile returns null or a non-navigatable file, the result is null; it does not
            // fall back to the platform module.
            buildFile != null -> { PsiManager.getInstance(project).findFile(buildFile!!) as? Navigatable }
            platformModule != null -> ModuleNavigatable(platformModule!!)
            else->null
        }
    }

    override fun toString(): String {
        return "MutableModuleModel(id='$id', platformModule=$platformModule, buildFile=$buildFile)"
    }

}
