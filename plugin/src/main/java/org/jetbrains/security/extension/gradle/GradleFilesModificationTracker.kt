/*
 * Exposes the import count kept by GradleImportListener as a modification count, so values cached
 * on this tracker are recomputed after each Gradle import.
 */
package org.jetbrains.security.extension.gradle

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker

/**
 * Changes with each Gradle import, after which the build files' model is new.
 */
@Service(Service.Level.PROJECT)
class GradleFilesModificationTracker(private val project: Project) : ModificationTracker {
    override fun getModificationCount(): Long = GradleImportListener.getInstance(project).importCount
}
