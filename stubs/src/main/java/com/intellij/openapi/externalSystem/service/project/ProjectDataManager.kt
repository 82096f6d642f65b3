// Stand-in for the IDE host: keeps the data each external build system import produced.
package com.intellij.openapi.externalSystem.service.project

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ExternalProjectInfo
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataImportListener
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.GradleProjectModelReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ProjectDataManager {
    private val data = ConcurrentHashMap<Project, MutableList<ExternalProjectInfo>>()
    private val read = HashSet<Project>()

    @JvmStatic
    fun getInstance() = this

    fun getExternalProjectsData(project: Project, systemId: ProjectSystemId): Collection<ExternalProjectInfo> =
        allData(project).filter { it.projectSystemId == systemId }

    /** The first look at a project reads its Gradle import data (the Gradle stand-in calls [importData]); others wait for it. */
    @Synchronized
    internal fun allData(project: Project): List<ExternalProjectInfo> {
        if (read.add(project)) GradleProjectModelReader.importProject(project)
        return data[project].orEmpty()
    }

    /** Called by the build system's stand-in once it has read its import data; listeners then learn the import finished. */
    fun importData(node: DataNode<ProjectData>, project: Project) {
        // Only stores the node and notifies listeners, while the platform's importData also
        // applies the node to the project model through data services.
        val path = node.data.linkedExternalProjectPath
        val infos = data.getOrPut(project) { CopyOnWriteArrayList() }
        infos.removeIf { it.projectSystemId == node.data.owner && it.externalProjectPath == path }
        infos.add(ExternalProjectInfo(node.data.owner, path, node))
        project.messageBus.syncPublisher(ProjectDataImportListener.TOPIC).onImportFinished(path)
    }
}
