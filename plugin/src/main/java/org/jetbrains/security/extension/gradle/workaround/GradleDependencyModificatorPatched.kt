/*
 * Changes a dependency in a module's Gradle build file. It first hands the change to the
 * platform's GradleDependencyModificator. It then looks the dependency up again by its old
 * coordinates, and if the spec is unchanged it edits the build script PSI directly. That direct
 * edit uses the Groovy or Kotlin fix, depending on the script's language. getArtifactModel is the
 * lookup shared by both steps; it needs an exact match on group, name, version and configuration.
 */
package org.jetbrains.security.extension.gradle.workaround

import com.android.tools.idea.gradle.dsl.api.GradleBuildModel
import com.android.tools.idea.gradle.dsl.api.ProjectBuildModel
import com.android.tools.idea.gradle.dsl.api.dependencies.ArtifactDependencyModel
import com.android.tools.idea.gradle.dsl.api.ext.PropertyType
import com.android.tools.idea.gradle.dsl.api.ext.ResolvedPropertyModel
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.plugins.gradle.dsl.GradleDependencyModificator
import org.jetbrains.plugins.gradle.util.GradleBundle
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElement
import org.jetbrains.security.toPackage

class GradleDependencyModificatorPatched(private val project: Project) {

    /**
     * requireNotNull throws IllegalArgumentException with the bundled message for the first of
     * artifactId, groupId, version or scope that is null, checked in that order.
     */
    private fun checkDescriptor(descriptor: UnifiedDependency) {
        requireNotNull(descriptor.coordinates.artifactId) { GradleBundle.message("gradle.dsl.artifactid.is.null")}
        requireNotNull(descriptor.coordinates.groupId) { GradleBundle.message("gradle.dsl.groupid.is.null") }
        requireNotNull(descriptor.coordinates.version) { GradleBundle.message("gradle.dsl.version.is.null") }
        requireNotNull(descriptor.scope) { GradleBundle.message("gradle.dsl.scope.is.null") }
    }

    /**
     * oldDescriptor must match an existing artifact exactly; when none matches, a warning is
     * logged and the build file is left untouched.
     */
    fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) {
        val model = getArtifactModel(module, oldDescriptor)
        if (model == null) {
            Logger.getInstance(GradleDependencyModificator::class.java)
                .warn("Unable to update dependency '$oldDescriptor': not found in module " + module.name)
            return
        }

        GradleDependencyModificator(project).updateDependency(module, oldDescriptor, newDescriptor)

        // If the model still holds the old spec, edit the PSI directly instead
        val updatedModel = getArtifactModel(module, oldDescriptor)
        // After a successful update the old coordinates no longer match, so updatedModel is null
        // and spec is null, which differs from model.spec and skips the fallback.
        val spec = updatedModel?.spec
        if (spec == model.spec) {
            Logger.getInstance(GradleDependencyModificatorPatched::class.java)
                .warn("Dependency wasn't updated")
            // A model without a PSI element makes error() throw IllegalStateException.
            updatePsi(
                model.representativeContainedPsiElement ?: error("Could not update model without psi"),
                oldDescriptor,
                newDescriptor,
            )
        }

    }

    /**
     * Groovy needs the whole package from newDescriptor, while the Kotlin call only needs its
     * version; either value being null throws a NullPointerException from the !! operator. Any
     * other PSI type throws IllegalStateException.
     */
    private fun updatePsi(psiElement: PsiElement, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) {
       when(psiElement) {
           is GroovyPsiElement -> {
               GradleGroovyVulnerablePackageFix(newDescriptor.toPackage()!!).doFix(psiElement)
           }
           is KtCallExpression -> {
               GradleKotlinSetPackageVersionFix(newDescriptor.coordinates.version!!).applyFix(psiElement)
           }
           else -> throw IllegalStateException("Unknown PsiElement: $psiElement")
       }
    }

    /**
     * Throws through throwFailToModify when the module has no build model; otherwise returns the
     * first matching artifact, or null if none matches.
     */
    private fun getArtifactModel(module: Module, oldDescriptor: UnifiedDependency): ArtifactDependencyModel? {
        val moduleBuildModel = ProjectBuildModel.get(module.project)
            .getModuleBuildModel(module) ?: module.throwFailToModify()

        return moduleBuildModel.dependencies().artifacts().firstOrNull {
            it.group().valueAsString() == oldDescriptor.coordinates.groupId &&
                    it.name().valueAsString() == oldDescriptor.coordinates.artifactId &&
                    it.version().valueAsString() == oldDescriptor.coordinates.version &&
                    it.configurationName() == oldDescriptor.scope
        }
    }

    /**
     * When the value comes from exactly one variable, regular or properties-file property holding
     * the same text, that property is rewritten so the reference survives. For example, a version
     * that only references one ext variable gets the variable changed. Anything else overwrites
     * the model's own value.
     */
    private fun updateVariableOrValue(model: ResolvedPropertyModel, value: String?) {
        if (model.dependencies.size == 1) {
            val property = model.dependencies[0]
            val type = property.propertyType
            if (type == PropertyType.VARIABLE || type == PropertyType.REGULAR || type == PropertyType.PROPERTIES_FILE) {
                if (property.valueAsString().equals(model.valueAsString())) {
                    property.setValue(value)
                    return
                }
            }
        }
        model.setValue(value)
    }

    /**
     * Returning Nothing lets this be used on the right of an elvis operator.
     */
    private fun Module.throwFailToModify(): Nothing {
        throw IllegalStateException(GradleBundle.message("gradle.dsl.model.fail.to.build", name))
    }

    /**
     * model.applyChanges runs inside a write command on the build file, because PSI changes need
     * write access.
     */
    private fun applyChanges(model: GradleBuildModel) {
        WriteCommandAction.writeCommandAction(project, model.psiFile).run<RuntimeException> { model.applyChanges() }
    }
}
