// Stand-in for the IDE host: the application; EDT is Swing's, read/write actions run inline.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Condition
import java.util.concurrent.Callable
import java.util.concurrent.Future

interface Application : ComponentManager {
    val isHeadlessEnvironment: Boolean
    val isUnitTestMode: Boolean
    val isCommandLine: Boolean
    val isEAP: Boolean
    val isInternal: Boolean

    fun invokeLater(runnable: Runnable)
    fun invokeLater(runnable: Runnable, expired: Condition<*>)
    fun invokeAndWait(runnable: Runnable)
    fun executeOnPooledThread(runnable: Runnable): Future<*>
    fun <T> executeOnPooledThread(callable: Callable<T>): Future<T>
    fun assertIsDispatchThread()
    fun assertIsNonDispatchThread()
}

object ApplicationManager {
    private var application: Application? = null

    /**
     * Throws when no application is set, where the platform's getter simply returns its field,
     * which is null before startup.
     */
    @JvmStatic
    fun getApplication(): Application = application ?: error("The application is not started")

    @JvmStatic
    fun setApplication(app: Application?) { application = app }
}
