// Stand-in for the IntelliJ Platform's VirtualFileWrapper: a file chosen in a save dialog, which may not exist yet.
package com.intellij.openapi.vfs

import java.io.File

class VirtualFileWrapper(private val file: File) {
  fun getFile(): File = file
}
