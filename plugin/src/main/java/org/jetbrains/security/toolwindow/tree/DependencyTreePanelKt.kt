package org.jetbrains.security.toolwindow.tree

import com.intellij.openapi.actionSystem.DataKey
import org.jetbrains.security.toolwindow.ProjectDependencyView

/**
 * Lets actions reach the panel through its data context.
 */
val DEPENDENCY_VIEW_HOLDER: DataKey<ProjectDependencyView> =
    DataKey.create("VulnerabilityScanner.ProjectDependencyView")
