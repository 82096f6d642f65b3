// Stand-in for the IDE host: plugs the stand-ins of the host's build-system plug-ins (Gradle, Groovy,
// Kotlin, Go, Python requirements) into the launcher: their light parsers and the Gradle modificator.
package org.jetbrains.plugins.gradle

import com.goide.vgo.mod.psi.VgoLightParser
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.ExternalDependencyModificator
import com.intellij.launcher.HostPart
import com.intellij.openapi.extensions.Extensions
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.impl.LightComment
import com.intellij.psi.impl.LightElement
import com.intellij.psi.impl.LightParsers
import org.jetbrains.idea.maven.dsl.MavenDependencyModificator
import org.jetbrains.kotlin.psi.KtLightParser
import org.jetbrains.plugins.gradle.dsl.GradleDependencyModificator
import org.jetbrains.plugins.groovy.lang.psi.GroovyLightParser

class HostPluginsPart : HostPart {
    override fun beforePluginLoad() {
        LightParsers.register("Groovy", ".gradle") { GroovyLightParser.parse(it) }
        LightParsers.register("kotlin", ".kts") { KtLightParser.parse(it) }
        LightParsers.register("go.mod", "go.mod") { VgoLightParser.parse(it) }
        // requirements.txt: one element per line, `#` lines are comments.
        LightParsers.register("Requirements", "requirements.txt") { f ->
            var offset = 0
            // Only lines that start with # are comments. pip also treats an inline " #" as the
            // start of a comment, but here that text stays inside the element.
            for (line in f.text.split('\n')) {
                val code = line.trim()
                if (code.isNotEmpty()) {
                    val start = offset + line.indexOf(code)
                    val range = TextRange(start, start + code.length)
                    f.add(if (code.startsWith("#")) LightComment(f, range) else LightElement(f, range))
                }
                offset += line.length + 1
            }
        }
        // The Maven and Gradle plug-ins' modificators, per project (the extension point is application-wide here).
        modificator(::MavenDependencyModificator)
        modificator(::GradleDependencyModificator)
    }

    private fun modificator(create: (Project) -> ExternalDependencyModificator) {
        // Each call builds a fresh modificator for the module's project, so no state is kept
        // between calls, unlike a registered project-level extension.
        Extensions.register(ExternalDependencyModificator.EP_NAME.name, object : ExternalDependencyModificator {
            override fun supports(module: Module) = create(module.project).supports(module)
            override fun declaredDependencies(module: Module) = create(module.project).declaredDependencies(module)
            override fun addDependency(module: Module, descriptor: UnifiedDependency) = create(module.project).addDependency(module, descriptor)
            override fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) =
                create(module.project).updateDependency(module, oldDescriptor, newDescriptor)
        })
    }
}
