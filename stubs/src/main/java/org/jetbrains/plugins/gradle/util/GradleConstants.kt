// Stand-in for the host's Gradle support: its system id and messages.
package org.jetbrains.plugins.gradle.util

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import java.text.MessageFormat

object GradleConstants {
    @JvmField
    val SYSTEM_ID = ProjectSystemId("GRADLE")
}

object GradleBundle {
    private val messages = mapOf(
        "gradle.dsl.model.fail.to.build" to "Failed to build the Gradle DSL model of module ''{0}''",
        "gradle.dsl.artifactid.is.null" to "Artifact id is null",
        "gradle.dsl.groupid.is.null" to "Group id is null",
        "gradle.dsl.version.is.null" to "Version is null",
        "gradle.dsl.scope.is.null" to "Scope is null",
    )

    /**
     * Only these five keys are known, and any other key is formatted as its own text.
     */
    @JvmStatic
    fun message(key: String, vararg params: Any?): String = MessageFormat.format(messages[key] ?: key, *params)
}
