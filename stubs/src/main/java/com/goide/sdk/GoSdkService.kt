// Stand-in for the host's Go support: a module is a Go module when a go.mod lies in its content root.
package com.goide.sdk

import com.goide.vgo.project.VgoModulesRegistry
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class GoSdkService(private val project: Project) {
    fun isGoModule(module: Module?): Boolean =
        module != null && VgoModulesRegistry.getInstance(project).getModules(module).isNotEmpty()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): GoSdkService = project.getService(GoSdkService::class.java)
    }
}
