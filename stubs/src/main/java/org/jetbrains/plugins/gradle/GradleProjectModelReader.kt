// Stand-in for the host's Gradle support: the Gradle import, read from `project-model.json`.
//
// Key "gradle" (read here only):
//   {"gradle": {"projects": [{"name": "root", "path": ".", "modules": [
//       {"id": ":app", "name": "app", "internalName": "root.app", "buildFile": "app/build.gradle",
//        "components": {"main": [{"artifact": "g:a:v", "dependencies": [ ...children... ]}], "test": []}}]}]}}
// "path" and "buildFile" are relative to the project root; "internalName" is the IDE module's name
// (its source-set modules are "<internalName>.<component>"); "components" holds each source set's
// resolved compile graph. The module with id ":" is the root project.
package org.jetbrains.plugins.gradle

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.LibraryData
import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.project.dependencies.ArtifactDependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.ComponentDependencies
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyScopeNode
import com.intellij.openapi.externalSystem.model.project.dependencies.ProjectDependencies
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder
import org.jetbrains.plugins.gradle.model.DefaultExternalProject
import org.jetbrains.plugins.gradle.model.ExternalProject
import org.jetbrains.plugins.gradle.model.data.GradleSourceSetData
import org.jetbrains.plugins.gradle.service.project.data.ExternalProjectDataCache
import org.jetbrains.plugins.gradle.util.GradleConstants.SYSTEM_ID
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object GradleProjectModelReader {
    private val imported = ConcurrentHashMap.newKeySet<Project>()

    /** Imports once per project: hands each Gradle project's data tree to the ProjectDataManager. */
    fun importProject(project: Project) {
        // Each project is imported at most once for the life of the process, so a changed
        // project-model.json is not read again, whereas a Gradle re-import in the host resolves
        // the build again.
        if (!imported.add(project)) return
        val root = File(project.basePath ?: return)
        val file = File(root, "project-model.json").takeIf { it.isFile } ?: return
        val gradle = ObjectMapper().readTree(file).get("gradle") ?: return
        for (p in gradle.path("projects")) {
            val dir = File(root, p.path("path").asText(".")).canonicalPath
            val node = DataNode(ProjectKeys.PROJECT, ProjectData(SYSTEM_ID, p.path("name").asText(root.name), dir), null)
            val externals = p.path("modules").map { m ->
                DefaultExternalProject(m.path("id").asText(), m.path("name").asText(), m.path("buildFile").asText(null)?.let { File(root, it) })
            }
            val rootProject = externals.firstOrNull { it.id == ":" } ?: externals.firstOrNull() ?: continue
            externals.filter { it !== rootProject }.forEach { rootProject.childProjects[it.name] = it }
            node.createChild(ExternalProjectDataCache.KEY, rootProject)
            for (m in p.path("modules")) {
                val moduleData = ModuleData(m.path("id").asText(), SYSTEM_ID, m.path("internalName").asText(), dir)
                val moduleNode = node.createChild(ProjectKeys.MODULE, moduleData)
                // Every component's graph becomes one scope named compileClasspath and serves only
                // as its compile graph, whatever the source set. Gradle names the test set's
                // compile classpath testCompileClasspath.
                val components = m.path("components").fields().asSequence().map { (name, graph) ->
                    ComponentDependencies(name, DependencyScopeNode("compileClasspath").also { it.dependencies.addAll(nodes(graph)) })
                }.toList()
                if (components.isEmpty()) continue
                components.forEach {
                    val name = it.componentName
                    moduleNode.createChild(GradleSourceSetData.KEY, GradleSourceSetData("${moduleData.id}:$name", SYSTEM_ID, "${moduleData.internalName}.$name", dir))
                }
                moduleNode.createChild(ProjectKeys.DEPENDENCIES_GRAPH, ProjectDependencies(components))
                // Every resolved library (transitive ones too) is a library dependency of the module.
                components.flatMap { artifacts(it.compileDependenciesGraph) }.distinctBy { Triple(it.group, it.module, it.version) }.forEach {
                    val library = LibraryData(SYSTEM_ID, "Gradle: ${it.group}:${it.module}:${it.version}", it.group, it.module, it.version)
                    moduleNode.createChild(ProjectKeys.LIBRARY_DEPENDENCY, LibraryDependencyData(moduleData, library))
                }
            }
            ProjectDataManager.getInstance().importData(node, project)
        }
    }

    private fun nodes(array: JsonNode): List<DependencyNode> = array.mapNotNull { n ->
        val parts = n.path("artifact").asText().split(':')
        if (parts.size < 3) return@mapNotNull null
        ArtifactDependencyNode(parts[0], parts[1], parts[2]).also { it.dependencies.addAll(nodes(n.path("dependencies"))) }
    }

    private fun artifacts(node: DependencyNode): List<ArtifactDependencyNode> =
        node.dependencies.flatMap { listOfNotNull(it as? ArtifactDependencyNode) + artifacts(it) }
}

/** Build-script helpers shared by the Gradle, Groovy and Kotlin stand-ins. */
object GradleScripts {
    /** The build script of the Gradle project that [module] (or its source set) was imported from. */
    fun buildFile(module: Module): VirtualFile? {
        val data = CachedModuleDataFinder.getInstance(module.project).findMainModuleData(module)?.data
        val externals = ProjectDataManager.getInstance().getExternalProjectsData(module.project, SYSTEM_ID)
            .mapNotNull { it.externalProjectStructure }
            .flatMap { ExternalSystemApiUtil.findAllRecursively(it, ExternalProjectDataCache.KEY) }
            .flatMap { all(it.data) }
        externals.firstOrNull { data != null && it.id == data.id }?.buildFile?.let { return VfsUtil.findFileByIoFile(it, true) }
        return ModuleRootManager.getInstance(module).contentRoots.firstNotNullOfOrNull { it.findChild("build.gradle") ?: it.findChild("build.gradle.kts") }
    }

    private fun all(p: ExternalProject): List<ExternalProject> = listOf(p) + p.childProjects.values.flatMap { all(it) }

    /** (start, end) offsets of each non-comment statement line directly inside `dependencies { … }` blocks. */
    fun dependencyStatements(text: String): List<Pair<Int, Int>> {
        val result = mutableListOf<Pair<Int, Int>>()
        Regex("""(?m)^\s*dependencies\s*\{""").findAll(text).forEach { block ->
            var depth = 1
            var i = block.range.last + 1
            var lineStart = i
            while (i < text.length && depth > 0) {
                when (text[i]) {
                    '{' -> depth++
                    '}' -> depth--
                    '\n' -> {
                        val code = text.substring(lineStart, i).trim()
                        if (depth == 1 && code.isNotEmpty() && !code.startsWith("//")) {
                            val start = text.indexOf(code, lineStart)
                            result.add(start to start + code.length)
                        }
                        lineStart = i + 1
                    }
                }
                i++
            }
        }
        return result
    }
}
