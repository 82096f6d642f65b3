// Stand-in for the IDE host: a module with its content root, libraries and own services.
package com.intellij.openapi.module.impl

import com.intellij.launcher.ServiceContainer
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.messages.MessageBus
import java.io.File

class ModuleImpl(
    override val name: String,
    override val project: Project,
    contentRoot: File,
    val libraries: List<Library>,
) : Module {
    val contentRoot = LocalFileSystem.getInstance().findFileByIoFile(contentRoot)
    override val moduleFilePath: String = File(contentRoot, "$name.iml").path
    override val messageBus = MessageBus()
    override var isDisposed = false
    private val services = ServiceContainer(this, "module")

    override fun <T> getService(serviceClass: Class<T>): T = services.get(serviceClass)

    /**
     * Only sets the flag; the module's services and message bus are not disposed, as they are in
     * the platform.
     */
    override fun dispose() { isDisposed = true }

    override fun toString() = "Module: '$name'"
}
