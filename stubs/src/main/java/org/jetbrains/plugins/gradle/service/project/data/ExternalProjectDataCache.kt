// Stand-in for the host's Gradle support: the data key under which the import keeps the root ExternalProject.
package org.jetbrains.plugins.gradle.service.project.data

import com.intellij.openapi.externalSystem.model.Key
import org.jetbrains.plugins.gradle.model.ExternalProject

class ExternalProjectDataCache {
    companion object {
        @JvmField
        val KEY: Key<ExternalProject> = Key.create(ExternalProject::class.java, 100)
    }
}
