/*
 * Runs when a project opens, even during indexing, and fetches the project's PackageChecker so
 * that service is requested early.
 */
package org.jetbrains.security

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import org.jetbrains.security.service.PackageChecker

internal class StartUp : StartupActivity, DumbAware {
    override fun runActivity(project: Project) {
        PackageChecker.getInstance(project)
    }
}
