/*
 * An extension point that lets plugins react to each processed scan event. The companion forwards
 * an event to every registered listener in extension-list order.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup.scan.events

import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
interface ClangScanEventListener {
  fun afterEventProcessed(event: ClangScanEvent)

  companion object {
    val EP_NAME: ExtensionPointName<ClangScanEventListener> =
      ExtensionPointName.create("clangd.scanEventListener")

    fun afterEventProcessed(event: ClangScanEvent) {
      // Listeners run synchronously on the caller's thread.
      for (ep in EP_NAME.extensionList) {
        ep.afterEventProcessed(event)
      }
    }
  }
}
