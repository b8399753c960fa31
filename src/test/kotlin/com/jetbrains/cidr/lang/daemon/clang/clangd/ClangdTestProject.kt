package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.idea.OpenFileCommand
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService
import java.nio.file.Files
import java.nio.file.Path

/**
 * A compile_commands.json project of C++ files compiled with `clang++ -Wall`, with the stand-in clion-clangd as its clangd;
 * the ClangTidy and Clazy inspections are on only if [open] is asked for their checks.
 */
object ClangdTestProject {
  val CLION_CLANGD: String = Path.of("stubs/clion-clangd").toAbsolutePath().toString()

  fun open(dir: Path, files: Map<String, String>, clangd: String = CLION_CLANGD, checks: Boolean = false): Project {
    // Set before the project opens, so the language service starts with this clangd.
    System.setProperty(ClangUtils.CLANGD_PATH, clangd)
    for ((name, text) in files) Files.writeString(dir.resolve(name), text)
    // One entry per file, all in dir, in the map's key order.
    Files.writeString(dir.resolve("compile_commands.json"), files.keys.joinToString(",\n", "[", "]") { name ->
      """{"directory": "$dir", "file": "$name", "arguments": ["clang++", "-Wall", "-std=c++17", "-c", "$name", "-o", "$name.o"]}"""
    })
    return ProjectOpener.open(dir).also { project ->
      val profile = ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME)
      // With these off, highlights hold only clangd's own diagnostics and the -Wall warnings.
      if (!checks) listOf("ClangTidy", "Clazy").forEach { profile.setToolEnabled(it, false) }
    }
  }

  /** Runs the highlighting passes on the file; gives its highlights as the launcher prints them. */
  fun highlights(project: Project, name: String): List<String> {
    val highlights = OpenFileCommand.highlight(project, Path.of(name))
    val document = FileDocumentManager.getInstance().getDocument(file(project, name))!!
    return highlights.map { OpenFileCommand.render(document, it) }
  }

  /**
   * The base path is the dir given to open.
   */
  fun file(project: Project, name: String) = LocalFileSystem.getInstance().findFileByPath("${project.getBasePath()}/$name")!!

  /**
   * The cast throws if the service has not started or is not clangd's.
   */
  fun service(project: Project) = ClangLanguageServiceProvider.getIfStarted(project) as ClangdLanguageService

  fun waitUntil(what: String, condition: () -> Boolean) {
    // A 30-second deadline, polled every 20 ms. On timeout, check throws IllegalStateException
    // naming what was awaited.
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
      Thread.sleep(20)
    }
  }
}
