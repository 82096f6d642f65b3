// Stand-in for the host's Gradle support: a Gradle project as the import saw it.
package org.jetbrains.plugins.gradle.model

import java.io.File

/**
 * This lacks the source sets and tasks of the Gradle plug-in's model.
 */
interface ExternalProject {
    val id: String
    val name: String
    val buildFile: File?
    val childProjects: Map<String, ExternalProject>
}

class DefaultExternalProject(override val id: String, override val name: String, override val buildFile: File?) : ExternalProject {
    override val childProjects: MutableMap<String, ExternalProject> = LinkedHashMap()
    override fun toString() = id
}
