// Stand-in for the host's Maven support: the DOM model of a pom file, over its light XML PSI.
package org.jetbrains.idea.maven.dom

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.util.Processor
import com.intellij.util.xml.XmlNode
import org.jetbrains.idea.maven.dom.model.MavenDomDependency
import org.jetbrains.idea.maven.dom.model.MavenDomProjectModel

object MavenDomUtil {
    /** Null when the file is not a pom (no `<project>` root tag). */
    @JvmStatic
    fun getMavenDomProjectModel(project: Project, file: VirtualFile): MavenDomProjectModel? =
        PsiManager.getInstance(project).findFile(file)?.let { XmlNode.tree(it.children) }
            ?.firstOrNull { it.tag.name == "project" }?.let { MavenDomProjectModel(it) }
}

object MavenDomProjectProcessorUtils {
    /** Offers the managed dependencies of [projectDom], then of its parents, to [processor] until it returns true. */
    @JvmStatic
    fun processDependenciesInDependencyManagement(
        projectDom: MavenDomProjectModel,
        processor: Processor<MavenDomDependency>,
        project: Project,
    ): Boolean {
        var model: MavenDomProjectModel? = projectDom
        val seen = mutableSetOf<VirtualFile>()
        while (model != null) {
            if (model.dependencyManagement.dependencies.dependencies.any { processor.process(it) }) return true
            val file = model.xmlTag?.containingFile?.virtualFile ?: return false
            if (!seen.add(file) || model.mavenParent.xmlTag == null) return false
            // The parent is found only through relativePath on disk, defaulting to ../pom.xml,
            // where the host resolves it by its Maven coordinates among the imported projects.
            val parentPom = file.parent?.findFileByRelativePath(model.mavenParent.relativePath.stringValue ?: "../pom.xml")
            model = parentPom?.let { if (it.isDirectory) it.findChild("pom.xml") else it }?.let { MavenDomUtil.getMavenDomProjectModel(project, it) }
        }
        return false
    }
}
