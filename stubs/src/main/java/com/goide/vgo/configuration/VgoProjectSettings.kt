// Stand-in for the host's Go support: Go modules integration is on.
package com.goide.vgo.configuration

import com.intellij.openapi.project.Project

class VgoProjectSettings {
    val isIntegrationEnabled: Boolean get() = true

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = VgoProjectSettings()
    }
}
