@file:JvmName("CidrDebuggerPresentation")

package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.util.registry.Registry

/** Whether the debugger's pages present its data views as Objective-C rather than C/C++. */
val PRESENT_AS_OBJC: Boolean
  get() = Registry.`is`("cidr.debugger.present.as.objc")
