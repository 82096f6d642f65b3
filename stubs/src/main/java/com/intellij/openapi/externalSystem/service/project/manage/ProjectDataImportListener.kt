// Stand-in for the IDE host: told when an external build system import has been applied.
package com.intellij.openapi.externalSystem.service.project.manage

import com.intellij.util.messages.Topic

interface ProjectDataImportListener {
    fun onImportFinished(projectPath: String?) {}

    companion object {
        @JvmField
        val TOPIC = Topic("project data import", ProjectDataImportListener::class.java)
    }
}
