// Stand-in for the host's Maven support: the imported Maven projects, read from `project-model.json`.
//
// Key "maven" (read here only):
//   {"maven": {"projects": [{"id": "g:a:v", "module": "<IDE module name>", "file": "app/pom.xml",
//       "dependencies": [{"artifact": "g:a:v", "dependencies": [ ...children... ]}]}]}}
// "file" is relative to the project root; "dependencies" is the resolved tree (a version that
// comes from dependencyManagement is simply the resolved version here).
package org.jetbrains.idea.maven.project

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.idea.maven.model.MavenId
import java.io.File

class MavenProjectsManager(private val project: Project) {
    /** Null when the project has no Maven import data. */
    val projectsTree: MavenProjectsTree? = read()

    /**
     * Every project that was read is returned, since this stub keeps no ignore list, unlike the
     * host, which leaves out ignored poms.
     */
    val nonIgnoredProjects: List<MavenProject> get() = projectsTree?.projects.orEmpty()

    fun findModule(mavenProject: MavenProject): Module? =
        mavenProject.moduleName?.let { ModuleManager.getInstance(project).findModuleByName(it) }

    fun findProject(module: Module): MavenProject? = nonIgnoredProjects.firstOrNull { it.moduleName == module.name }

    private fun read(): MavenProjectsTree? {
        val root = File(project.basePath ?: return null)
        val file = File(root, "project-model.json").takeIf { it.isFile } ?: return null
        val maven = ObjectMapper().readTree(file).get("maven") ?: return null
        return MavenProjectsTree(maven.path("projects").mapNotNull { p ->
            val pom = LocalFileSystem.getInstance().findFileByIoFile(File(root, p.path("file").asText("pom.xml"))) ?: return@mapNotNull null
            val id = p.path("id").asText().split(':')
            MavenProject(pom, MavenId(id.getOrNull(0), id.getOrNull(1), id.getOrNull(2)), nodes(p), p.path("module").asText(null))
        })
    }

    private fun nodes(parent: JsonNode): List<MavenArtifactNode> = parent.path("dependencies").map { n ->
        val (g, a, v) = n.path("artifact").asText().split(':')
        MavenArtifactNode(MavenArtifact(g, a, v), nodes(n))
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): MavenProjectsManager = project.getService(MavenProjectsManager::class.java)
    }
}
