// Stand-in for the IDE host: the light PSI of a real file, parsed again when the file changes.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.LightParsers
import java.util.concurrent.ConcurrentHashMap

class PsiManager(val project: Project) {
    private val files = ConcurrentHashMap<VirtualFile, Pair<String, PsiFile>>()

    /**
     * Reads the disk on every call and, after any change, returns a newly parsed file; elements of
     * the earlier tree are left as they were. The platform keeps one file and updates it.
     */
    fun findFile(file: VirtualFile): PsiFile? {
        if (!file.isValid || file.isDirectory) return null
        val text = String(file.contentsToByteArray(), Charsets.UTF_8)
        files[file]?.let { if (it.first == text) return it.second }
        return LightParsers.parse(project, file, text)?.also { files[file] = text to it }
    }

    companion object {
        private val managers = ConcurrentHashMap<Project, PsiManager>()

        @JvmStatic
        fun getInstance(project: Project): PsiManager = managers.getOrPut(project) { PsiManager(project) }
    }
}
