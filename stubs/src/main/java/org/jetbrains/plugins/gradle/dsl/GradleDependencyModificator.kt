// Stand-in for the host's Gradle support: reads and edits the dependencies of a module's build script through the DSL model.
package org.jetbrains.plugins.gradle.dsl

import com.android.tools.idea.gradle.dsl.api.ProjectBuildModel
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.DeclaredDependency
import com.intellij.externalSystem.ExternalDependencyModificator
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.GradleScripts
import org.jetbrains.plugins.gradle.util.GradleConstants

class GradleDependencyModificator(private val myProject: Project) : ExternalDependencyModificator {
    override fun supports(module: Module): Boolean = ExternalSystemApiUtil.isExternalSystemAwareModule(GradleConstants.SYSTEM_ID, module)

    override fun declaredDependencies(module: Module): List<DeclaredDependency> =
        ProjectBuildModel.get(myProject).getModuleBuildModel(module)?.dependencies()?.artifacts().orEmpty().map {
            DeclaredDependency(UnifiedDependency(it.group().valueAsString(), it.name().valueAsString(), it.version().valueAsString(), it.configurationName()),
                it.representativeContainedPsiElement)
        }

    /** Adds `scope 'g:a:v'` (Kotlin: `scope("g:a:v")`) as the last statement of the script's dependencies block. */
    override fun addDependency(module: Module, descriptor: UnifiedDependency) {
        // This edits the script text directly instead of going through the DSL model. It returns
        // quietly when there is no script or no dependencies block.
        val script = GradleScripts.buildFile(module) ?: return
        val text = String(script.contentsToByteArray())
        val block = Regex("""(?m)^\s*dependencies\s*\{[^}]*\n""").find(text) ?: return
        // A missing scope falls back to implementation, whereas the host's modificator rejects it
        // with the scope-is-null message.
        val scope = descriptor.scope ?: "implementation"
        val line = if (script.name.endsWith(".kts")) "    $scope(\"${descriptor.coordinates.displayName}\")\n" else "    $scope '${descriptor.coordinates.displayName}'\n"
        script.setBinaryContent((text.substring(0, block.range.last + 1) + line + text.substring(block.range.last + 1)).toByteArray())
    }

    /** Sets the version (and group/name when they changed) of the matching artifact and writes the file. */
    override fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) {
        val model = ProjectBuildModel.get(myProject).getModuleBuildModel(module) ?: return
        val artifact = model.dependencies().artifacts().firstOrNull {
            it.group().valueAsString() == oldDescriptor.coordinates.groupId && it.name().valueAsString() == oldDescriptor.coordinates.artifactId &&
                it.version().valueAsString() == oldDescriptor.coordinates.version && it.configurationName() == oldDescriptor.scope
        } ?: return
        val old = oldDescriptor.coordinates
        val new = newDescriptor.coordinates
        if (new.groupId != old.groupId) artifact.group().setValue(new.groupId)
        if (new.artifactId != old.artifactId) artifact.name().setValue(new.artifactId)
        if (new.version != old.version) artifact.version().setValue(new.version)
        model.applyChanges()
    }
}
