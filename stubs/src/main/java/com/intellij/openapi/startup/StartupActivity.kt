// Stand-in for the IDE host: work done once a project is open (<postStartupActivity>).
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
    fun runActivity(project: Project)
}

interface ProjectActivity {
    suspend fun execute(project: Project)
}
