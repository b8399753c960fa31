package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/**
 * The `.clang-tidy` files that configure clang-tidy in the project.
 */
class ClangTidyFilesState(private val project: Project) {
  /** The `.clang-tidy` files under the project's directory. */
  val clangTidyFiles: List<File>
    get() {
      // No base path, or one that is not a directory, gives no files instead of an error from the
      // walk.
      val base = project.getBasePath()?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) } ?: return emptyList()
      // Walks the whole tree and matches the exact name; use closes the stream, which holds
      // directory handles until closed.
      return Files.walk(base).use { paths -> paths.asSequence().filter { it.fileName.toString() == CLANG_TIDY_FILE }.map { it.toFile() }.toList() }
    }

  /** Whether a `.clang-tidy` file in the directory of [file] or above configures it. */
  fun hasClangTidyFilesInPath(file: File): Boolean = generateSequence(file.absoluteFile.parentFile) { it.parentFile }.any { File(it, CLANG_TIDY_FILE).isFile }

  private companion object {
    const val CLANG_TIDY_FILE = ".clang-tidy"
  }
}
