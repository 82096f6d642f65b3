// Stand-in for the IDE host: the tree of data an external build system (Gradle) import produced.
package com.intellij.openapi.externalSystem.model

import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.project.dependencies.ProjectDependencies

class Key<T>(val dataType: String) {
    override fun equals(other: Any?) = other is Key<*> && other.dataType == dataType
    override fun hashCode() = dataType.hashCode()
    override fun toString() = dataType

    companion object {
        /**
         * Only the class name is kept, so keys of one class with different weights are equal; the
         * platform's Key also holds the weight and orders keys by it.
         */
        @JvmStatic
        /** The processing weight orders data services in an import; there are none here. */
        fun <T> create(dataClass: Class<T>, processingWeight: Int) = Key<T>(dataClass.name)
    }
}

class DataNode<T>(val key: Key<T>, val data: T, val parent: DataNode<*>?) {
    val children: MutableList<DataNode<*>> = ArrayList()

    fun <C> createChild(key: Key<C>, data: C): DataNode<C> = DataNode(key, data, this).also { children.add(it) }

    override fun toString() = "$key: $data"
}

object ProjectKeys {
    @JvmField val PROJECT = Key.create(ProjectData::class.java, 50)
    @JvmField val MODULE = Key.create(ModuleData::class.java, 70)
    @JvmField val LIBRARY_DEPENDENCY = Key.create(LibraryDependencyData::class.java, 110)
    @JvmField val DEPENDENCIES_GRAPH = Key.create(ProjectDependencies::class.java, 120)
}

data class ProjectSystemId(val id: String) {
    override fun toString() = id
}

class ExternalProjectInfo(
    val projectSystemId: ProjectSystemId,
    val externalProjectPath: String,
    val externalProjectStructure: DataNode<ProjectData>?,
)
