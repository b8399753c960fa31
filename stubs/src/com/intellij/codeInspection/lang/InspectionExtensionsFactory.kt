// Stand-in for the IntelliJ Platform's inspection extensions (`codeInspection.InspectionExtension`): a plug-in's steps
// before and after each batch inspection run, and its cleanup, in an extension that the factory creates per run.
package com.intellij.codeInspection.lang

import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key

abstract class InspectionExtensionsFactory {
  abstract fun createGlobalInspectionContextExtension(): GlobalInspectionContextExtension<*>?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<InspectionExtensionsFactory> = ExtensionPointName.create("com.intellij.codeInspection.InspectionExtension")
  }
}

interface GlobalInspectionContextExtension<T> {
  fun getID(): Key<T>
  fun performPreRunActivities(context: GlobalInspectionContext)
  fun performPostRunActivities(context: GlobalInspectionContext)
  fun cleanup()
}
