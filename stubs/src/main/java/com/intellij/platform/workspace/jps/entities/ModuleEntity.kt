// Stand-in for the IDE host: the workspace model's module entity and its id (the module name).
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.SymbolicEntityId
import com.intellij.platform.workspace.storage.WorkspaceEntityWithSymbolicId

interface ModuleEntity : WorkspaceEntityWithSymbolicId {
    val name: String
}

data class ModuleId(val name: String) : SymbolicEntityId<ModuleEntity>
