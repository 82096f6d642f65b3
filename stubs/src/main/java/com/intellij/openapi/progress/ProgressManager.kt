// Stand-in for the IDE host: progress and cancellation.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

open class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)

interface ProgressIndicator {
    val isCanceled: Boolean
    fun cancel()
    fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
    var text: String?
}

object ProgressManager {
    private val current = ThreadLocal<ProgressIndicator?>()

    @JvmStatic
    fun getInstance() = this

    @JvmStatic
    fun checkCanceled() {
        current.get()?.checkCanceled()
        if (Thread.currentThread().isInterrupted) throw ProcessCanceledException()
    }

    fun runProcess(process: Runnable, indicator: ProgressIndicator?) {
        val old = current.get()
        current.set(indicator)
        try { process.run() } finally { current.set(old) }
    }
}

/** Runs a coroutine and blocks the calling thread until it ends. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

/** Runs blocking code from a coroutine. */
fun <T> blockingContext(action: () -> T): T = action()
