/*
 * Turns a zipped clangd report into a standalone CMake project. A dialog supplies the archive, the
 * destination and the project name; the archive is extracted there, and a CompilationInfo file is
 * parsed into a target path and a compile command. RawCompilationInfo.resolve then rebases every
 * path in that command onto the extraction directory, which yields a CompilationInfo. From that, a
 * CMakeLists.txt and a clion_compile_commands.json are written, and a notification offers to open
 * the result. Each parsing stage returns an ErrorOr; the first error is shown as a warning and
 * ends the action.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.google.gson.GsonBuilder
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.io.Decompressor
import com.intellij.util.io.createDirectories
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangDaemonNotification
import com.jetbrains.cidr.lang.daemon.clang.clangd.JSONCommand
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports.ClangReportUtils
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.outputStream
import kotlin.io.path.readText
import kotlin.text.Charsets

class ClangdPrepareProjectFromReportAction : DumbAwareAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val diag = ClangdPrepareProjectFromReportDialog(project)
    diag.show()
    if (!diag.isOK) {
      return
    }

    // Both paths come straight from the dialog text once the user confirms it, with no further
    // validation here.
    val reportPath = Paths.get(diag.reportPath)
    val extractPath = Paths.get(diag.extractPath)

    val decompressor = Decompressor.Zip(reportPath).withZipExtensions()
    val corrDecompressor = CorrectingDecompressor(decompressor)
    corrDecompressor.extract(extractPath)

    // Checked only after extraction, so a failed or empty extraction stops the action here rather
    // than at the directory listing below.
    if (!Files.exists(extractPath)) {
      notifyFailed(project, "Failed to find a virtual file for ${diag.extractPath}")
      return
    }

    // Accepts the old fixed name or the newer per-target pattern such as CompilationInfo_x.txt,
    // and uses whichever match the directory listing returns first.
    val compInfoFile = extractPath.listDirectoryEntries().find {
      it.name == "CompilationInfo.txt" || (it.name.startsWith("CompilationInfo_") && it.name.endsWith(".txt"))
    } ?: run {
      notifyFailed(project, "Failed to find any \"CompilationInfo.txt\" file(s) in the report")
      return
    }

    // The `!!` is safe only because each ErrorOr sets exactly one of value and error, and error is
    // tested first.
    val rawCompInfo = parseCompilationInfo(compInfoFile).let {
      if (it.error != null) {
        notifyFailed(project, it.error)
        return
      } else {
        it.value!!
      }
    }
    val compInfo = rawCompInfo.resolve(extractPath).let {
      if (it.error != null) {
        notifyFailed(project, it.error)
        return
      } else {
        it.value!!
      }
    }

    // Falls back to C++17 when the command line names no standard, which picks CMAKE_CXX_STANDARD
    // below. A C standard would pick CMAKE_C_STANDARD instead.
    val langStandard = OCLanguageStandard.findLanguageStandard(compInfo.commandLine)
                       ?: OCLanguageStandard.CPP17
    val cmakeLangFlag = if (langStandard.isCpp) "CMAKE_CXX_STANDARD" else "CMAKE_C_STANDARD"
    OutputStreamWriter(extractPath.resolve("CMakeLists.txt").outputStream(), Charsets.UTF_8).use {
      it.write("""cmake_minimum_required(VERSION 3.20)
project(${diag.projectName})

set($cmakeLangFlag ${langStandard.cMakeFlag})

add_executable(${diag.projectName}
  ${compInfo.targetFile.path}
  ${compInfo.entryFile.path})
""")
    }

    OutputStreamWriter(extractPath.resolve("clion_compile_commands.json").outputStream(), Charsets.UTF_8).use {
      val gson = GsonBuilder().setPrettyPrinting().create()

      // The command list has one entry, or two when the entry file differs from the target. Both
      // entries share the same rebased command line and an empty directory field.
      val commands = mutableListOf(JSONCommand("", compInfo.escapedCommandLine(), compInfo.targetFile.path))
      if (compInfo.entryFile != compInfo.targetFile) {
        commands.add(JSONCommand("", compInfo.escapedCommandLine(), compInfo.entryFile.path))
      }
      gson.toJson(commands, it)
    }

    notifySuccess(project, extractPath)
  }

  /**
   * Shows the message as a warning balloon through the project's notification bus.
   */
  private fun notifyFailed(project: Project, errMsg: String) {
    Notifications.Bus.notify(
      ClangDaemonNotification(ClangdBundle.message("clangd.extract.report.failed", errMsg),
                              NotificationType.WARNING),
      project)
  }

  /**
   * The attached action carries the extraction path, so clicking it can open the prepared project.
   */
  private fun notifySuccess(project: Project, projPath: Path) {
    val openProjectAction: NotificationAction =
      ClangdPrepareProjectFromReportOpenProjectAction(projPath, project, ClangdBundle.message("clangd.extract.report.open.project"))
    val notification =
      ClangDaemonNotification(ClangdBundle.message("clangd.extract.report.success", projPath), NotificationType.INFORMATION)
    notification.addAction(openProjectAction)

    Notifications.Bus.notify(notification, project)
  }

  private fun parseCompilationInfo(file: Path): ErrorOr<RawCompilationInfo> {
    var targetFile: String? = null
    var cmd: String? = null

    // Later matching lines overwrite earlier ones. The substring offsets 13 and 21 are the lengths
    // of the two prefixes, including their trailing spaces.
    file.readText().split("\n").forEach {
      if (it.startsWith("Target file: ")) {
        targetFile = it.substring(13)
      }
      if (it.startsWith("Compilation command: ")) {
        cmd = it.substring(21)
      }
    }

    if (targetFile == null) {
      return ErrorOr("Failed to find a target file in $file")
    } else if (cmd == null) {
      return ErrorOr("Failed to find a compilation command in $file")
    } else {
      // Only the exact name CompilationInfo.txt marks an old-style report. That flag decides
      // whether special file names get a per-target suffix.
      return ErrorOr(RawCompilationInfo(targetFile!!, cmd!!, file.name == "CompilationInfo.txt"))
    }
  }

  private class RawCompilationInfo(val targetPath: String,
                                   val commandLine: String,
                                   val oldStyleReport: Boolean) {
    /**
     * Walks the split command line once, rewriting paths into projDir. The target file is looked
     * up first, because the special-file names below are derived from it.
     */
    fun resolve(projDir: Path): ErrorOr<CompilationInfo> {
      val resolvedTargetPath = concat(projDir, targetPath)
      val targetFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(resolvedTargetPath)
                       ?: return ErrorOr("Failed to find a virtual file for $resolvedTargetPath")
      val newCommandLine = mutableListOf<String>()
      // Set by an option whose path is the following argument, such as a separate -I value. The
      // next argument is then rebased without being classified.
      var nextIsPath = false

      for (arg in ClangUtils.splitCommandLine(commandLine)) {
        if (nextIsPath) {
          newCommandLine.add(concat(projDir, arg).toString())
          nextIsPath = false
          continue
        }
        val optInfo = ClangUtils.getPathOptInfo(arg)
        when (optInfo.type) {
          ClangUtils.PathOptType.NotAPathOpt -> {
            // Bare absolute arguments are rebased too. For example, /src/a.cpp becomes
            // projDir/src/a.cpp.
            if (OSAgnosticPathUtil.isAbsolute(arg)) {
              val newPath = concat(projDir, arg)
              newCommandLine.add(newPath.toString())
            } else {
              newCommandLine.add(arg)
            }
          }
          ClangUtils.PathOptType.NextWithPath -> {
            nextIsPath = true
            newCommandLine.add(arg)
          }
          ClangUtils.PathOptType.ThisWithPath -> {
            // These options point at files the report stores under fixed names, so the original
            // path in the argument is ignored.
            if (optInfo.opt == "-imacros") {
              // Copy the report's macros file into the clangd in-memory directory and point -imacros at the copy.
              val newPath = projDir.resolve(getSpecialFileName("clion_macros.txt", targetFile))
              val inMemoryDirPath = projDir.resolve("clion_clangd_inmemory_directory")
              inMemoryDirPath.createDirectories()

              val inMemoryFilePath = inMemoryDirPath.resolve(newPath.fileName)
              // Files.copy throws if the report lacks the macros file. REPLACE_EXISTING lets the
              // action run again over the same directory.
              Files.copy(newPath, inMemoryFilePath, StandardCopyOption.REPLACE_EXISTING)
              newCommandLine.add(optInfo.opt + inMemoryFilePath.toString())
            } else if (optInfo.opt == "-fmodule-map-file=") {
              val newPath = projDir.resolve(getSpecialFileName("clion_module.modulemap", targetFile))
              newCommandLine.add(optInfo.opt + newPath.toString())
            } else if (optInfo.opt == "-fcpp20-module-map-file=") {
              val newPath = projDir.resolve(getSpecialFileName("clion_cpp20module.modulemap", targetFile))
              newCommandLine.add(optInfo.opt + newPath.toString())
            } else if (optInfo.opt == "-fprebuilt-module-path=") {
              // The prebuilt module path always points at a fresh clangd_modules directory inside
              // the project, whatever the report said.
              val cachePath = projDir.resolve("clangd_modules")
              cachePath.createDirectories()
              newCommandLine.add(optInfo.opt + cachePath.toString())
            } else {
              // For any other joined option, the option prefix is stripped and the remaining path
              // is rebased. For example, -I/inc becomes -I plus projDir/inc.
              val newPath = concat(projDir, arg.substring(optInfo.opt.length))
              newCommandLine.add(optInfo.opt + newPath.toString())
            }
          }
        }
      }
      // The last rewritten argument is taken as the entry file. An empty command line would make
      // last() throw.
      val resolvedEntryPath = newCommandLine.last()
      val entryFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(Paths.get(resolvedEntryPath))
                      ?: return ErrorOr("Failed to find a virtual file for $resolvedEntryPath")

      return ErrorOr(CompilationInfo(targetFile, entryFile, newCommandLine))
    }

    /**
     * Newer reports keep one file per target. For example, clion_macros.txt with target main.cpp
     * gives clion_macros_main.cpp.txt.
     */
    private fun getSpecialFileName(fileName: String, targetFile: VirtualFile): String {
      if (oldStyleReport) {
        return fileName
      }

      val fileNameWithoutExt = FileUtilRt.getNameWithoutExtension(fileName)
      val fileExt = FileUtilRt.getExtension(fileName)
      return fileNameWithoutExt + "_" + targetFile.name + "." + fileExt
    }

    /**
     * Separators are normalised to '/' before the Windows conversion, so /home/u/a.cpp resolves to
     * projDir/home/u/a.cpp.
     */
    private fun concat(projDir: Path, reportPath: String): Path {
      val convPath = ClangReportUtils.convertWindowsPath(FileUtilRt.toSystemIndependentName(reportPath))
      // strip a leading '/' so the path resolves relative to the project directory
      return projDir.resolve(if (convPath.startsWith("/")) convPath.substring(1) else convPath)
    }
  }

  private data class CompilationInfo(val targetFile: VirtualFile,
                                     val entryFile: VirtualFile,
                                     val commandLine: List<String>) {
    /**
     * Only arguments containing a space are wrapped in double quotes. For example, -I/a b becomes
     * "-I/a b"; other characters are left as they are.
     */
    fun escapedCommandLine(): String = commandLine.joinToString(" ") {
      if (it.indexOf(' ') >= 0) "\"$it\"" else it
    }
  }

  /**
   * Each of the two constructors sets one field and nulls the other, so callers tell success from
   * failure by checking error.
   */
  private class ErrorOr<T> {
    val value: T?
    val error: String?

    constructor(value: T) {
      this.value = value
      error = null
    }

    constructor(error: String) {
      value = null
      this.error = error
    }
  }
}
