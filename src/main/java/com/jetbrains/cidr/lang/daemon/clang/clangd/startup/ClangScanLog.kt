package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.openapi.diagnostic.Logger

/**
 * The log of the work done at project start and of the project scans: the clang-tidy update check and the like.
 */
object ClangScanLog {
  /**
   * A field, so Java reads ClangScanLog.LOG with no getter.
   */
  @JvmField
  val LOG: Logger = Logger.getInstance(ClangScanLog::class.java)
}
