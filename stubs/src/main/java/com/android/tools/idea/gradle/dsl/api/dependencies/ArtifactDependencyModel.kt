// Stand-in for the host's Gradle DSL model: the artifact dependencies of a build script.
package com.android.tools.idea.gradle.dsl.api.dependencies

import com.android.tools.idea.gradle.dsl.api.ext.ResolvedPropertyModel
import com.intellij.psi.PsiElement

/**
 * Holds only name, group and version, while the platform's ArtifactDependencySpec also carries a
 * classifier and an extension.
 */
data class ArtifactDependencySpec(val name: String?, val group: String?, val version: String?)

class ArtifactDependencyModel internal constructor(
    private val configuration: String,
    private val group: ResolvedPropertyModel,
    private val name: ResolvedPropertyModel,
    private val version: ResolvedPropertyModel,
    /** The string literal (Groovy) or the call (Kotlin) that declares the dependency. */
    val representativeContainedPsiElement: PsiElement?,
) {
    fun group() = group
    fun name() = name
    fun version() = version
    fun configurationName() = configuration
    val spec: ArtifactDependencySpec get() = ArtifactDependencySpec(name.valueAsString(), group.valueAsString(), version.valueAsString())

    override fun toString() = "$configuration $spec"
}

class DependenciesModel internal constructor(private val artifacts: List<ArtifactDependencyModel>) {
    fun artifacts(): List<ArtifactDependencyModel> = artifacts
}
