// Stand-in for the host's Gradle support: the imported module data of an IDE module.
package org.jetbrains.plugins.gradle.execution.build

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.util.GradleConstants

/**
 * Nothing is cached. Every call walks all imported Gradle data and picks the longest internal name
 * that prefixes the module name, so "root.app.main" resolves to "root.app" rather than "root".
 */
class CachedModuleDataFinder(private val project: Project) {
    /** The Gradle project's module data; a source-set module ("<name>.main") gives its project's. */
    fun findMainModuleData(module: Module): DataNode<out ModuleData>? =
        ProjectDataManager.getInstance().getExternalProjectsData(project, GradleConstants.SYSTEM_ID)
            .mapNotNull { it.externalProjectStructure }
            .flatMap { ExternalSystemApiUtil.findAllRecursively(it, ProjectKeys.MODULE) }
            .filter { module.name == it.data.internalName || module.name.startsWith(it.data.internalName + ".") }
            .maxByOrNull { it.data.internalName.length }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): CachedModuleDataFinder = project.getService(CachedModuleDataFinder::class.java)
    }
}
