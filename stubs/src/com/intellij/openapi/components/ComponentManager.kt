// Stand-in for the IntelliJ Platform's component manager: services declared in plugin.xml, or @Service classes, created on first use.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager : Disposable {
  fun <T> getService(serviceClass: Class<T>): T
  fun getMessageBus(): MessageBus
  val isDisposed: Boolean
}

/** The services of one application or project. */
abstract class ComponentManagerImpl(private val declared: Map<String, String>) : ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()
  private val bus = MessageBus()
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  override fun getMessageBus(): MessageBus = bus

  @Volatile override var isDisposed: Boolean = false
    protected set

  override fun <T> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    synchronized(this) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      // A class that plugin.xml does not declare and that has no @Service annotation is still
      // created from itself here, where the platform's getService gives null.
      val impl = declared[serviceClass.name]?.let { Class.forName(it, true, serviceClass.classLoader) } ?: serviceClass
      val instance = createInstance(impl)
      services[serviceClass] = instance
      if (instance is PersistentStateComponent<*>) ComponentStore.load(instance, this)
      if (instance is Disposable) Disposer.register(this, instance)
      return serviceClass.cast(instance)
    }
  }

  /** Creates a class with the arguments its constructor asks for: this owner and its coroutine scope. */
  fun createInstance(impl: Class<*>): Any {
    impl.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }?.let { return it.get(null) }
    val ctor = impl.declaredConstructors.sortedByDescending { it.parameterCount }.first { c ->
      c.parameterTypes.all { it.isInstance(this) || it == CoroutineScope::class.java }
    }
    ctor.isAccessible = true
    return ctor.newInstance(*ctor.parameterTypes.map { if (it == CoroutineScope::class.java) coroutineScope else this }.toTypedArray())
  }

  override fun dispose() {
    isDisposed = true
    coroutineScope.cancel()
  }
}

inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/** The service, if plugin.xml declares one for the class or the class is a `@Service`; else null. */
inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? =
  if (T::class.java.isAnnotationPresent(Service::class.java) || com.intellij.ide.plugins.PluginXml.applicationServices.containsKey(T::class.java.name) ||
      com.intellij.ide.plugins.PluginXml.projectServices.containsKey(T::class.java.name)) getService(T::class.java)
  else null
