// Stand-in for the IntelliJ Platform's ApplicationNamesInfo: the name of the IDE product.
package com.intellij.openapi.application

class ApplicationNamesInfo private constructor() {
  /**
   * This stub always gives this fixed name, unlike the platform, which gives the running IDE's
   * product name.
   */
  val productName: String = "CLion"

  companion object {
    private val instance = ApplicationNamesInfo()

    @JvmStatic
    fun getInstance(): ApplicationNamesInfo = instance
  }
}
