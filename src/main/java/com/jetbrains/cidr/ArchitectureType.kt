package com.jetbrains.cidr

import com.intellij.util.system.CpuArch

/**
 * The architecture of a debugged program.
 */
enum class ArchitectureType {
  I386, X86_64, ARM64, UNKNOWN;

  companion object {
    /** The architecture of programs built for the CPU that the IDE runs on. */
    @JvmStatic
    fun forVmCpuArch(arch: CpuArch): ArchitectureType = when (arch) {
      // 32-bit x86 is I386; any other CPU gives UNKNOWN.
      CpuArch.X86 -> I386
      CpuArch.X86_64 -> X86_64
      CpuArch.ARM64 -> ARM64
      else -> UNKNOWN
    }
  }
}
