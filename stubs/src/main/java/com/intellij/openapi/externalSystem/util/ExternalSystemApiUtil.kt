// Stand-in for the IDE host: look-ups in the imported external-system data.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

@Suppress("UNCHECKED_CAST")
object ExternalSystemApiUtil {
    /** The first direct child of [node] with [key]. */
    @JvmStatic
    fun <T> find(node: DataNode<*>, key: Key<T>): DataNode<T>? = node.children.firstOrNull { it.key == key } as DataNode<T>?

    /** All descendants of [node] (not [node] itself) with [key]. */
    @JvmStatic
    fun <T> findAllRecursively(node: DataNode<*>, key: Key<T>): Collection<DataNode<T>> =
        node.children.flatMap { child -> (if (child.key == key) listOf(child as DataNode<T>) else emptyList()) + findAllRecursively(child, key) }

    @JvmStatic
    fun <T> findParent(node: DataNode<*>, key: Key<T>): DataNode<T>? {
        var parent = node.parent
        while (parent != null && parent.key != key) parent = parent.parent
        return parent as DataNode<T>?
    }

    /**
     * Both this and getExternalProjectPath match the module by name in the imported data, while
     * the platform reads the system id and linked path stored on the module itself.
     */
    @JvmStatic
    fun isExternalSystemAwareModule(systemId: ProjectSystemId, module: Module) = moduleData(module, systemId) != null

    /** The root project folder of the import that created [module]. */
    @JvmStatic
    fun getExternalProjectPath(module: Module): String? =
        moduleData(module, null)?.linkedExternalProjectPath

    @JvmStatic
    fun findProjectData(project: Project, systemId: ProjectSystemId, projectPath: String): DataNode<ProjectData>? =
        ProjectDataManager.getInstance().getExternalProjectsData(project, systemId)
            .firstOrNull { it.externalProjectPath == projectPath }?.externalProjectStructure

    /** The imported data (a module's or a source set's) named like [module], from the import of [systemId] or of any system. */
    private fun moduleData(module: Module, systemId: ProjectSystemId?): ModuleData? =
        ProjectDataManager.getInstance().allData(module.project).filter { systemId == null || it.projectSystemId == systemId }
            .mapNotNull { it.externalProjectStructure }
            .flatMap { allModuleData(it) }
            .firstOrNull { it.internalName == module.name }

    private fun allModuleData(node: DataNode<*>): List<ModuleData> =
        listOfNotNull(node.data as? ModuleData) + node.children.flatMap { allModuleData(it) }
}
