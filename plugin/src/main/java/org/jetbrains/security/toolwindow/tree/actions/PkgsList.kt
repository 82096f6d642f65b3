package org.jetbrains.security.toolwindow.tree.actions

import com.intellij.openapi.actionSystem.DataKey
import org.jetbrains.security.model.Dependency

/**
 * The dependencies selected in the tree.
 */
val PKGS_LIST: DataKey<List<Dependency>> = DataKey.create("PackageChecker.SelectedDependencies")
