// Stand-in for the IDE host: from a workspace module entity to the project's module of that name.
package com.intellij.workspaceModel.ide.impl.legacyBridge.module

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.EntityStorage

/**
 * The snapshot is ignored here: the first open project that has a module with the entity's name
 * answers.
 */
fun ModuleEntity.findModule(snapshot: EntityStorage): Module? =
    ProjectManager.openProjects.firstNotNullOfOrNull { ModuleManager.getInstance(it).findModuleByName(name) }
