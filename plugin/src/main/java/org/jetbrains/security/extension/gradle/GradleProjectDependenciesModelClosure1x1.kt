package org.jetbrains.security.extension.gradle

/**
 * Reloads the Gradle modules after an import.
 */
internal class GradleProjectDependenciesModelClosure1x1(private val model: GradleProjectDependenciesModel) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        model.refresh()
    }
}
