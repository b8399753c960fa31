// Stand-in for the IntelliJ Platform's WaitFor: waits, when constructed, until its condition holds or the time is up.
package com.intellij.util

abstract class WaitFor(timeoutMs: Int) {
  init {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
  }

  protected abstract fun condition(): Boolean
}
