// Stand-in for the IntelliJ Platform's CpuArch: the CPU architecture the IDE runs on.
package com.intellij.util.system

enum class CpuArch {
  /**
   * 32-bit ARM gives OTHER here; the platform's CpuArch has its own ARM32 for it.
   */
  X86, X86_64, ARM64, OTHER;

  companion object {
    @JvmField
    val CURRENT: CpuArch = when (System.getProperty("os.arch")) {
      "x86", "i386", "i686" -> X86
      "amd64", "x86_64" -> X86_64
      "aarch64", "arm64" -> ARM64
      else -> OTHER
    }

    @JvmStatic
    fun isArm64(): Boolean = CURRENT == ARM64
  }
}
