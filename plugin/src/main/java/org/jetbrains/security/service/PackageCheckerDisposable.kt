/*
 * Project-level service used only as a disposal parent; its own dispose does nothing, and children
 * registered under it are disposed with it when the project closes.
 */
package org.jetbrains.security.service

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * The plug-in's parent disposable in a project: what registers under it ends with the project.
 */
@Service(Service.Level.PROJECT)
class PackageCheckerDisposable : Disposable {
    override fun dispose() = Unit

    companion object {
        fun getInstance(project: Project): PackageCheckerDisposable = project.service()
    }
}
