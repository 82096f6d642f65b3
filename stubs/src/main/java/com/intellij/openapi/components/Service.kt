// Stand-in for the IDE host: light services and their lookup.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Condition
import com.intellij.util.messages.MessageBus

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

/** The application, a project and a module each hold their own services and message bus. */
interface ComponentManager {
    fun <T> getService(serviceClass: Class<T>): T
    val messageBus: MessageBus
    val isDisposed: Boolean
    val disposed: Condition<*> get() = Condition<Any?> { isDisposed }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
