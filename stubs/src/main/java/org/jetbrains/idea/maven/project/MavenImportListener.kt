// Stand-in for the host's Maven support: told when a Maven import finishes (never here: the import file is read once).
package org.jetbrains.idea.maven.project

import com.intellij.openapi.module.Module
import com.intellij.util.messages.Topic

interface MavenImportListener {
    fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>)

    companion object {
        @JvmField
        val TOPIC: Topic<MavenImportListener> = Topic("Maven import notifications", MavenImportListener::class.java)
    }
}
