// Stand-in for the IDE host: the message bus; a publisher calls every subscriber in turn.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    override fun toString() = displayName
}

class MessageBus {
    private val connections = CopyOnWriteArrayList<MessageBusConnection>()

    fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

    fun connect(parent: Disposable): MessageBusConnection = connect().also { Disposer.register(parent, it) }

    /**
     * Builds a new proxy on each call, whereas the host's bus reuses one publisher per topic, so
     * two publishers of one topic are not equal here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            when {
                method.declaringClass == Any::class.java -> when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> topic.toString()
                }
                else -> {
                    connections.forEach { c -> c.handlers(topic).forEach { h -> method.invoke(h, *(args ?: emptyArray())) } }
                    null
                }
            }
        } as L

    internal fun remove(connection: MessageBusConnection) = connections.remove(connection)
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) { subscriptions.add(topic to handler) }

    internal fun handlers(topic: Topic<*>) = subscriptions.filter { it.first === topic }.map { it.second }

    override fun dispose() { bus.remove(this) }
}
