// Stand-in for the host's Gradle support: the imported data of a source set's IDE module ("<module>.main").
package org.jetbrains.plugins.gradle.model.data

import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData

class GradleSourceSetData(id: String, owner: ProjectSystemId, internalName: String, linkedExternalProjectPath: String) :
    ModuleData(id, owner, internalName, linkedExternalProjectPath) {
    companion object {
        @JvmField
        val KEY: Key<GradleSourceSetData> = Key.create(GradleSourceSetData::class.java, 71)
    }
}
