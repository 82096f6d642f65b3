/*
 * Replaces a dependency in a module's Gradle build script by first finding the matching artifact
 * in the project build model. It then hands the change to the platform's
 * GradleDependencyModificator and looks the old artifact up again. If that second lookup still
 * finds a spec equal to the first one, it rewrites the Groovy PSI element behind the original
 * artifact with GradleGroovyVulnerablePackageFix. A missing module build model raises an error,
 * while a missing artifact only logs a warning and returns.
 */
package org.jetbrains.security.workaround

import com.android.tools.idea.gradle.dsl.api.ProjectBuildModel
import com.android.tools.idea.gradle.dsl.api.dependencies.ArtifactDependencyModel
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import org.jetbrains.plugins.gradle.dsl.GradleDependencyModificator
import org.jetbrains.plugins.gradle.util.GradleBundle
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement
import org.jetbrains.security.toPackage
import org.jetbrains.security.extension.gradle.workaround.DependencyModificator
import org.jetbrains.security.extension.gradle.workaround.GradleGroovyVulnerablePackageFix

class GradleDependencyModificatorPatched(private val project: Project) : DependencyModificator {

    override fun updateDependency(
        module: Module,
        oldDescriptor: UnifiedDependency,
        newDescriptor: UnifiedDependency
    ) {
        val artifactModel = getArtifactModel(module, oldDescriptor)
        if (artifactModel == null) {
            logger<GradleDependencyModificator>()
                .warn("Unable to update dependency '${oldDescriptor}': not found in module ${module.name}")
            return
        }

        GradleDependencyModificator(project).updateDependency(module, oldDescriptor, newDescriptor)

        // If the DSL model still holds the old spec, patch the PSI directly
        val newModel = getArtifactModel(module, oldDescriptor)
        // After a successful update the old coordinates no longer match, so newModel is null and
        // the comparison is false. Only an unchanged spec triggers the PSI patch.
        if (newModel?.spec == artifactModel.spec) {
            logger<GradleDependencyModificatorPatched>().warn("Dependency wasn't updated")
            updatePsi((artifactModel.representativeContainedPsiElement ?: error("Could not update model without psi")), oldDescriptor, newDescriptor)
        }
    }

    private fun updatePsi(
        psiElement: PsiElement,
        oldDescriptor: UnifiedDependency,
        newDescriptor: UnifiedDependency,
    ) {
        if (psiElement is GroovyPsiElement) {
            // Throws if the new descriptor cannot be converted to a package.
            val p = newDescriptor.toPackage()!!
            GradleGroovyVulnerablePackageFix(p).doFix(psiElement)
        } else {
            error("Unknown PsiElement: $psiElement")
        }
    }
    /**
     * Throws via throwFailToModify when the module has no build model. Otherwise it returns the
     * first artifact whose group, name, version and configuration all equal the old descriptor's,
     * or null.
     */
    private fun getArtifactModel(module: Module, oldDescriptor: UnifiedDependency): ArtifactDependencyModel? =
        (ProjectBuildModel.get(module.project)
            .getModuleBuildModel(module)
            ?: throwFailToModify(module))
            .dependencies()
            .artifacts()
            .find {
                it.group().valueAsString() == oldDescriptor.coordinates.groupId
                        && it.name().valueAsString() == oldDescriptor.coordinates.artifactId
                        && it.version().valueAsString() == oldDescriptor.coordinates.version
                        && it.configurationName() == oldDescriptor.scope
            }

    /**
     * The Nothing return type lets the elvis in getArtifactModel use this call as a non-null
     * branch.
     */
    private fun throwFailToModify(module: Module): Nothing {
        error(GradleBundle.message("gradle.dsl.model.fail.to.build", module.name))
    }
}
