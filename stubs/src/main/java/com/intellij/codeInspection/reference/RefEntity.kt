// Stand-in for the IDE host: entities that global inspections report problems on.
package com.intellij.codeInspection.reference

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

interface RefEntity {
    val name: String
}

class RefModule(val module: Module) : RefEntity {
    override val name: String get() = module.name
}

class RefManager(val project: Project) {
    private val modules = java.util.concurrent.ConcurrentHashMap<Module, RefModule>()
    fun getRefModule(module: Module?): RefModule? = module?.let { modules.getOrPut(it) { RefModule(it) } }
}
