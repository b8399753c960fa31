package com.jetbrains.cidr.lang.daemon.clang.tidy

import java.io.File

/**
 * Files written to stand in for source files (their unsaved text), each with the source file it stands in for.
 */
class OverlayMapping(private val sourceByOverlay: Map<File, File>) {
  /**
   * A view of the map's keys, not a copy.
   */
  val overlayFiles: Collection<File> get() = sourceByOverlay.keys

  /**
   * Null for a file that is not an overlay here.
   */
  fun getSourceFile(overlayFile: File): File? = sourceByOverlay[overlayFile]
}
