/*
 * A suspend function object of Unit that runs the model's refresh when invoked.
 */
package org.jetbrains.security.extension.gradle

/**
 * Reloads the Gradle modules after an import.
 */
internal class GradleImportRefresher(private val model: GradleProjectDependenciesModel) : suspend (Unit) -> Unit {
    override suspend fun invoke(unit: Unit) {
        model.refresh()
    }
}
