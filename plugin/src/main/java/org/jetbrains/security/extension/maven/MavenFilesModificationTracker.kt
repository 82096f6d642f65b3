/*
 * Increments a simple modification counter each time Maven reports a finished import, so values
 * cached on this tracker are recomputed.
 */
package org.jetbrains.security.extension.maven

import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker
import org.jetbrains.idea.maven.project.MavenImportListener
import org.jetbrains.idea.maven.project.MavenProject

/**
 * Counts the Maven imports of the project: the poms' model changes with each of them.
 */
@Service(Service.Level.PROJECT)
class MavenFilesModificationTracker(project: Project) : SimpleModificationTracker() {
    init {
        // The connection is made once, when the service is created; imports that finish before
        // then are not counted.
        project.messageBus.connect().subscribe(MavenImportListener.TOPIC, object : MavenImportListener {
            override fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>) =
                incModificationCount()
        })
    }
}
