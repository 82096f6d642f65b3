// Stand-in for the IDE host: the highlighting pass; restarting it has nothing to redo here.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class DaemonCodeAnalyzer(val project: Project) {
    fun restart() {}
    fun restart(file: PsiFile) {}

    companion object {
        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
    }
}
