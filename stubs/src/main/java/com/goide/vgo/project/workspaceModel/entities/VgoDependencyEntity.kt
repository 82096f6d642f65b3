// Stand-in for the host's Go support: workspace entities of Go dependencies (no change events here).
package com.goide.vgo.project.workspaceModel.entities

import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.WorkspaceEntity

interface VgoDependencyEntity : WorkspaceEntity {
    /** The standalone Go module that requires it, or null when it belongs to a go.work workspace. */
    val module: VgoStandaloneModuleEntity?
    val workspace: VgoWorkspaceEntity?
}

interface VgoStandaloneModuleEntity : WorkspaceEntity {
    val moduleId: ModuleId
}

interface VgoWorkspaceEntity : WorkspaceEntity {
    val moduleId: ModuleId
}
