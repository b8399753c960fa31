// Stand-in for the IntelliJ Platform's Expirable: something that can expire.
package com.intellij.openapi.util

interface Expirable {
  fun isExpired(): Boolean
}
