/*
 * Listens on the project message bus for finished external-system imports. Each one bumps a
 * counter and queues a signal on the Gradle model's import channel.
 */
package org.jetbrains.security.extension.gradle

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataImportListener
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import org.jetbrains.security.service.PackageCheckerDisposable

/**
 * Tells the Gradle model about every finished import, and counts the imports for
 * GradleFilesModificationTracker.
 */
@Service(Service.Level.PROJECT)
class GradleImportListener(private val project: Project) : ProjectDataImportListener {
    @Volatile
    var importCount = 0L
        private set

    init {
        // The connection is tied to the plug-in's project disposable, so the subscription ends
        // when that is disposed.
        project.messageBus.connect(PackageCheckerDisposable.getInstance(project)).subscribe(ProjectDataImportListener.TOPIC, this)
    }

    override fun onImportFinished(projectPath: String?) {
        importCount++
        val model = project.service<GradleProjectDependenciesModel>()
        // send suspends, so it runs in the model's own coroutine scope instead of blocking the
        // listener's thread.
        model.launch { model.importChannel.send(Unit) }
    }

    companion object {
        fun getInstance(project: Project): GradleImportListener = project.service()
    }
}
