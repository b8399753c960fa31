// Stand-in for the IntelliJ Platform's message bus: topics deliver synchronously to every subscriber.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Topics name a listener interface; syncPublisher caches one proxy per topic, which calls the
 * topic's subscribed handlers in order on the caller's thread, stopping at the first that throws;
 * disposing a connection unsubscribes its handlers.
 */
class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  override fun toString(): String = displayName

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  private val subscribers = CopyOnWriteArrayList<kotlin.Pair<Topic<*>, Any>>()
  private val publishers = HashMap<Topic<*>, Any>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection(this).also { Disposer.register(parent, it) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L = synchronized(publishers) {
    topic.listenerClass.cast(publishers.getOrPut(topic) {
      Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
        if (method.declaringClass == Any::class.java) {
          return@newProxyInstance when (method.name) {
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args[0]
            else -> topic.toString()
          }
        }
        for ((t, handler) in subscribers) {
          if (t != topic) continue
          try {
            method.invoke(handler, *(args ?: emptyArray()))
          }
          catch (e: InvocationTargetException) {
            throw e.targetException
          }
        }
        null
      }
    })
  }

  internal fun add(topic: Topic<*>, handler: Any) = subscribers.add(topic to handler)

  internal fun remove(handler: Any) = subscribers.removeIf { it.second === handler }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val handlers = ArrayList<Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    handlers.add(handler)
    bus.add(topic, handler)
  }

  fun disconnect() = dispose()

  override fun dispose() {
    handlers.forEach { bus.remove(it) }
    handlers.clear()
  }
}
