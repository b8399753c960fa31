// Stand-in for the IntelliJ Platform's read action helper for Kotlin: read actions run inline.
package com.intellij.openapi.application

fun <T> runReadActionBlocking(action: () -> T): T = action()
