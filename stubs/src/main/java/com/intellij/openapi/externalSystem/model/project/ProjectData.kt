// Stand-in for the IDE host: imported project, module and library data of an external build system.
package com.intellij.openapi.externalSystem.model.project

import com.intellij.openapi.externalSystem.model.ProjectSystemId

/**
 * The external name is taken but not kept, unlike the platform's ProjectData and LibraryData,
 * which store it.
 */
class ProjectData(val owner: ProjectSystemId, externalName: String, val linkedExternalProjectPath: String)

/** [internalName] is the IDE module's name; [linkedExternalProjectPath] the root project's folder. */
open class ModuleData(val id: String, val owner: ProjectSystemId, val internalName: String, val linkedExternalProjectPath: String) {
    val moduleName: String get() = internalName
    override fun toString() = id
}

class LibraryData(val owner: ProjectSystemId, externalName: String, val groupId: String?, val artifactId: String?, val version: String?)

class LibraryDependencyData(ownerModule: ModuleData, val target: LibraryData)
