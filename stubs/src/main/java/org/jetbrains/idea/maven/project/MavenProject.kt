// Stand-in for the host's Maven support: one imported pom with its resolved dependency tree.
package org.jetbrains.idea.maven.project

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.model.MavenId

class MavenProject(
    val file: VirtualFile,
    val mavenId: MavenId,
    val dependencyTree: List<MavenArtifactNode>,
    /** The name of the IDE module the import created for this pom. */
    internal val moduleName: String?,
) {
    override fun toString() = mavenId.key
}

/** The imported poms; the plug-in only checks that one exists. */
class MavenProjectsTree(val projects: List<MavenProject>)
