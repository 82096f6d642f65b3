// Stand-in for the IDE host: read/write actions run inline (there is no concurrent writer model).
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

object ReadAction {
    /**
     * Runs the action directly, with no read lock, unlike the platform, which holds the read lock
     * while the action runs.
     */
    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}


/** Indexes are always ready, so a smart read action is a plain read action on a pooled thread. */
suspend fun <T> smartReadAction(project: Project, action: () -> T): T = withContext(Dispatchers.Default) { action() }

/** The Swing event dispatch thread as a coroutine dispatcher. */
object EdtDispatcher : kotlinx.coroutines.CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = !SwingUtilities.isEventDispatchThread()
    override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

/** Runs UI work on the EDT. */
class AppUIExecutor private constructor() {
    fun execute(runnable: Runnable) = EdtDispatcher.dispatch(EdtDispatcher, runnable)

    companion object {
        @JvmStatic
        fun onUiThread() = AppUIExecutor()
    }
}
