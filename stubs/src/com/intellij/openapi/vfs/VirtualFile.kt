// Stand-in for the IntelliJ Platform's VirtualFile: a file of the local file system, wrapping its path.
package com.intellij.openapi.vfs

import java.nio.file.Path

open class VirtualFile(private val path: Path) {
  fun toNioPath(): Path = path
}
