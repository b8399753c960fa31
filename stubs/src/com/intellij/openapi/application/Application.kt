// Stand-in for the IntelliJ Platform's Application: services, the message bus, and the event thread.
package com.intellij.openapi.application

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.extensions.ExtensionsArea
import java.awt.EventQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future

open class Application : ComponentManagerImpl(PluginXml.applicationServices) {
  val extensionArea: ExtensionsArea = ExtensionsArea(this)
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "ApplicationImpl pooled thread").apply { isDaemon = true } }

  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test") == "true"
  /** The IDE's internal mode, for its developers: `-Didea.is.internal=true`. */
  val isInternal: Boolean get() = System.getProperty("idea.is.internal") == "true"
  /** Headless only when run as a command-line tool (`-Djava.awt.headless=true`); the launcher and tests show notifications. */
  val isHeadlessEnvironment: Boolean get() = System.getProperty("java.awt.headless") == "true"
  /** The host is no early-access build. */
  val isEAP: Boolean get() = false
  val isDispatchThread: Boolean get() = EventQueue.isDispatchThread()

  /** Read actions run inline under one lock, so read access is always allowed. */
  fun assertReadAccessAllowed() {}

  fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)

  fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)

  fun <T> executeOnPooledThread(callable: java.util.concurrent.Callable<T>): Future<T> = pool.submit(callable)
}

object ApplicationManager {
  private val instance by lazy { Application() }

  @JvmStatic
  fun getApplication(): Application = instance
}
