// Stand-in for the IntelliJ Platform's BrowserUtil: the host has no browser, so the address to open is printed.
package com.intellij.ide

object BrowserUtil {
  @JvmStatic
  fun browse(url: String) = println("[browser] $url")
}
