// Stand-in for the IDE host: the project's workspace model; here it is fixed once the project is open.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.VersionedStorageChange
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class WorkspaceModel(project: Project) {
    /** Never emits: nothing edits the stand-in's model after the import file was read. */
    val changesEventFlow: Flow<VersionedStorageChange> = MutableSharedFlow()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): WorkspaceModel = project.getService(WorkspaceModel::class.java)
    }
}
