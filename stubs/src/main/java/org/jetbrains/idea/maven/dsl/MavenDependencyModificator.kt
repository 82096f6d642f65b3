// Stand-in for the host's Maven support: reads and edits the `<dependency>` elements of a module's pom.
package org.jetbrains.idea.maven.dsl

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.DeclaredDependency
import com.intellij.externalSystem.ExternalDependencyModificator
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.idea.maven.dom.MavenDomProjectProcessorUtils
import org.jetbrains.idea.maven.dom.MavenDomUtil
import org.jetbrains.idea.maven.dom.model.MavenDomDependency
import org.jetbrains.idea.maven.project.MavenProjectsManager

class MavenDependencyModificator(private val myProject: Project) : ExternalDependencyModificator {
    override fun supports(module: Module): Boolean = MavenProjectsManager.getInstance(myProject).findProject(module) != null

    /** As written: a version managed elsewhere is null here. */
    override fun declaredDependencies(module: Module): List<DeclaredDependency> = dependencies(module).map {
        DeclaredDependency(UnifiedDependency(it.groupId.stringValue, it.artifactId.stringValue, it.version.stringValue, it.scope.stringValue), it.xmlTag)
    }

    /** Adds a `<dependency>` at the end of the pom's last `<dependencies>` (or a new one before `</project>`). */
    override fun addDependency(module: Module, descriptor: UnifiedDependency) {
        val pom = MavenProjectsManager.getInstance(myProject).findProject(module)?.file ?: return
        val c = descriptor.coordinates
        val tags = listOfNotNull("groupId" to c.groupId, "artifactId" to c.artifactId, "version" to c.version, descriptor.scope?.let { "scope" to it })
            .filter { it.second != null }.joinToString("") { "            <${it.first}>${it.second}</${it.first}>\n" }
        val dependency = "    <dependency>\n$tags        </dependency>\n    "
        // The pom is edited as raw text with fixed four-space indents and written back as bytes,
        // where the host adds the element through the Maven DOM.
        val text = String(pom.contentsToByteArray())
        val at = text.lastIndexOf("</dependencies>")
        pom.setBinaryContent((if (at >= 0) text.substring(0, at) + dependency + text.substring(at)
            else text.replace("</project>", "    <dependencies>\n    $dependency</dependencies>\n</project>")).toByteArray())
    }

    /** Rewrites the `<version>` of the matching dependency or, when it has none, of its managed entry. */
    override fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) {
        val old = oldDescriptor.coordinates
        val dependency = dependencies(module).firstOrNull {
            it.groupId.stringValue == old.groupId && it.artifactId.stringValue == old.artifactId && it.version.stringValue == old.version
        } ?: dependencies(module).firstOrNull { it.groupId.stringValue == old.groupId && it.artifactId.stringValue == old.artifactId } ?: return
        var target = dependency.takeIf { it.version.stringValue != null }
        if (target == null) {
            val model = MavenDomUtil.getMavenDomProjectModel(myProject, MavenProjectsManager.getInstance(myProject).findProject(module)!!.file) ?: return
            MavenDomProjectProcessorUtils.processDependenciesInDependencyManagement(model, {
                (it.groupId.stringValue == old.groupId && it.artifactId.stringValue == old.artifactId).also { found -> if (found) target = it }
            }, myProject)
        }
        target?.version?.stringValue = newDescriptor.coordinates.version
    }

    private fun dependencies(module: Module): List<MavenDomDependency> {
        val mavenProject = MavenProjectsManager.getInstance(myProject).findProject(module) ?: return emptyList()
        return MavenDomUtil.getMavenDomProjectModel(myProject, mavenProject.file)?.dependencies?.dependencies.orEmpty()
    }
}
