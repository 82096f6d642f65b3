/*
 * Describes one build-system module for the checker; dependencies is a StateFlow, so observers
 * receive each newly resolved set of trees.
 */
package org.jetbrains.security.model

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.StateFlow

/**
 * A module as a build system sees it (a Maven project, a Gradle source set, a go.mod), with its
 * resolved dependency trees.
 */
interface ModuleModel {
    val id: String
    val platformModule: Module?
    val buildFile: VirtualFile?
    val dependencies: StateFlow<Set<Dependency>>
    val dataContext: DataContext
}
