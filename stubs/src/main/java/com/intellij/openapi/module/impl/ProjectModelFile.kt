// Stand-in for the IDE host: reads the modules and libraries the IDE would have imported.
//
// `project-model.json` at the project root; this reader uses only its "modules" key:
//   {"modules": [{"name": "app", "contentRoot": "app",
//                 "libraries": [{"name": "Maven: g:a:1.0", "coordinates": "g:a:1.0", "jar": "libs/a-1.0.jar"}]}]}
// "contentRoot" is relative to the project root (default "."); a library's "name" defaults to
// "Maven: <coordinates>" (the name the IDE gives imported libraries); "jar" may be null or absent.
// Without the file or without "modules" the project has ONE module named after its folder, with
// the project folder as content root and no libraries: the npm, PyPI and Go models find their
// build files (package.json, requirements.txt, go.mod) through the project's modules.
package com.intellij.openapi.module.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.impl.libraries.LibraryImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

object ProjectModelFile {
    fun createModules(project: Project): List<Module> {
        val root = File(project.basePath ?: return emptyList())
        val file = File(root, "project-model.json")
        val modules = if (file.isFile) ObjectMapper().readTree(file).get("modules") else null
        val result = modules?.map { m ->
            val dir = File(root, m.path("contentRoot").asText("."))
            val libraries = m.path("libraries").map { l ->
                val jar = l.path("jar").takeIf { it.isTextual }?.let { File(root, it.asText()) }
                LibraryImpl(l.path("name").asText(null) ?: "Maven: " + l.path("coordinates").asText(),
                    jar?.let { LocalFileSystem.getInstance().findFileByIoFile(it) })
            }
            ModuleImpl(m.path("name").asText(), project, dir, libraries)
        } ?: listOf(ModuleImpl(root.name, project, root, emptyList()))
        result.forEach { Disposer.register(project, it) }
        return result
    }
}
