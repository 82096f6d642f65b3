// Stand-in for the IDE host: an undoable write command (runs inline; there is no undo).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

object WriteCommandAction {
    class Builder internal constructor() {
        fun <E : Throwable> run(action: ThrowableRunnable<E>) = action.run()
    }

    fun interface ThrowableRunnable<E : Throwable> {
        fun run()
    }

    /**
     * The project and files are ignored.
     */
    @JvmStatic
    fun writeCommandAction(project: Project?, vararg files: PsiFile?) = Builder()
}
