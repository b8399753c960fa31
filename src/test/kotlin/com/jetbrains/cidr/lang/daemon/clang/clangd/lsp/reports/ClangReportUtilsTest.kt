/*
 * Tests the reports built from clangd's view of a small project: a preprocessed report with names
 * and paths rewritten, an as-is zip that can be turned back into a new project, and the report
 * attached when clangd crashes. open writes util.h and main.cpp and stores the project for close.
 * It then waits for highlights, so that clangd has parsed main.cpp before any report is made.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports

import com.intellij.idea.ActionCommand
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdTestProject
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ProcessServerConnectionProvider.ProcessServerConnection
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile
import javax.swing.JTextField

class ClangReportUtilsTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var project: Project

  @AfterEach
  fun close() = ProjectOpener.close(project)

  /** A project whose main.cpp includes util.h and <cstdio>, parsed by clangd. */
  private fun open(): Project {
    Files.writeString(dir.resolve("util.h"), "#pragma once\n#define GREETING \"Hello, secret world\"\n" +
                                             "struct SecretCounter { int secretValue; int bump(int by) { return secretValue += by; } };\n")
    project = ClangdTestProject.open(dir, mapOf("main.cpp" to "#include \"util.h\"\n#include <cstdio>\nint main() {\n" +
                                                              "  SecretCounter counter{41};\n  std::printf(\"%d %s\\n\", counter.bump(1), GREETING);\n}\n"))
    ClangdTestProject.highlights(project, "main.cpp")
    return project
  }

  private fun url() = ClangdTestProject.file(project, "main.cpp").getUrl()

  @Test
  fun `an obfuscated report renames identifiers and blanks strings, keeps reserved names and include lines, and maps paths`() {
    val report = ClangReportUtils.preparePreprocessedReport(ClangdTestProject.service(open()), listOf(url()), true)
    val text = report.entries.single { it.key.startsWith("preprocessed_") }.value
    // Every identifier, the string's text, the header name and the temporary folder path must be
    // gone from the preprocessed text.
    for (secret in listOf("SecretCounter", "secretValue", "bump", "counter", "Hello", "util.h", dir.toString())) {
      assertFalse(secret in text, secret)
    }
    // main, int, std and printf are kept, while locals and members become i<n>. The backreference
    // checks that the variable keeps one new name in both of its uses. The string literal becomes
    // 19 underscores, the length of "Hello, secret world".
    assertTrue(Regex("""int main\(\) \{\s+i\d+ (i\d+)\{41\};\s+std::printf\("%d %s\\n", \1\.i\d+\(1\), "_{19}"\);""").containsMatchIn(text), text)
    // The line marker for util.h is expected with each directory and the file stem renamed to
    // fd<n>, and with .h kept.
    assertTrue(Regex("""# 1 "/fd\d+/(fd\d+/)*fd\d+\.h" 1""").containsMatchIn(text), text)
    val info = report.entries.single { it.key.startsWith("CompilationInfo_fd") && it.key.endsWith(".cpp.txt") }.value
    assertTrue(info.startsWith("Target file: /fd") && "-std=c++17" in info && dir.toString() !in info, info)
    // Each directory and the file stem of an include are renamed while the quotes and the
    // extension stay, and the first identifier becomes i0.
    assertEquals("#include \"fd0/fd1.h\"\nint i0;\n", ClangdBridge.getObfuscator().obfuscate("#include \"inc/util.h\"\nint secret;\n"))
    // parent steps that lead out of a relative path stay; a step above the root leads to it
    assertEquals("fd0/fd0/fd1/fd2.h", ClangdBridge.getObfuscator().obfuscatePath("../../inc/util.h"))
    assertEquals("/fd0.h", ClangdBridge.getObfuscator().obfuscatePath("/../util.h"))
  }

  @Test
  fun `an as-is report zip holds the sources, macros and compile command, and the project prepared from it has the rewritten paths`() {
    val report = ClangReportUtils.prepareAsIsReport(ClangdTestProject.service(open()), listOf(url()))
    val zip = dir.resolve("report.zip")
    // makeZipArchive returns bytes, which are written to a file so that ZipFile can list the entry
    // names.
    Files.write(zip, ClangReportUtils.makeZipArchive(report))
    val names = ZipFile(zip.toFile()).use { file -> file.entries().toList().map { it.name } }
    // Sources are keyed by their absolute paths, beside one macros file and one compile-info file
    // for main.cpp.
    assertTrue(names.containsAll(listOf("$dir/main.cpp", "$dir/util.h", "clion_macros_main.cpp.txt", "CompilationInfo_main.cpp.txt")), names.toString())
    assertTrue("#define __cplusplus 201703L" in report.getValue("clion_macros_main.cpp.txt"))
    assertTrue(report.getValue("CompilationInfo_main.cpp.txt").startsWith("Target file: $dir/main.cpp\nCompilation command: "))

    val destination = dir.resolve("from-report")
    // The callback fills the dialog's first text field with the zip and its second with the
    // destination; returning true accepts the dialog.
    DialogWrapper.testAnswer = { dialog ->
      val fields = dialog.contentPanel!!.components.filterIsInstance<JTextField>()
      fields[0].text = zip.toString()
      fields[1].text = destination.toString()
      true
    }
    try {
      // a second extraction into the same folder replaces the first one's files
      repeat(2) { ActionCommand.run(project, "ClangdPrepareProjectFromReportAction", null) }
    }
    finally {
      // Cleared in finally so that no later dialog is answered by this callback.
      DialogWrapper.testAnswer = null
    }
    val commands = Files.readString(destination.resolve("clion_compile_commands.json"))
    // The extracted source sits under the destination at its original absolute path, and the quote
    // include path is moved the same way.
    assertTrue("\"file\": \"$destination$dir/main.cpp\"" in commands && " -iquote$destination$dir " in commands, commands)
    // Macros are passed with -imacros from a folder inside the destination.
    assertTrue("-imacros$destination/clion_clangd_inmemory_directory/clion_macros_main.cpp.txt " in commands, commands)
    assertTrue(Files.exists(destination.resolve("CMakeLists.txt")))
    assertEquals("Open project", Notifications.Bus.getShown(project).last().actions.single().templatePresentation.text)
  }

  @Test
  fun `when clangd crashes with a file open, the crash reporter logs an error with the report attached`() {
    val log = ByteArrayOutputStream()
    val stderr = System.err
    // The log writes to standard error, so that stream is captured here and restored in finally.
    System.setErr(PrintStream(log, true))
    try {
      open()
      (ClangdTestProject.service(project).serverAccessor.serverConnection as ProcessServerConnection).kill()
      // Polls until the reporter logs its timing line, which appears some time after the kill.
      ClangdTestProject.waitUntil("the crash report") { "Making crash report took" in log.toString() }
    }
    finally {
      System.setErr(stderr)
    }
    // The logged error lists the compile-info and preprocessed files under renamed fd<n> names,
    // not under the source names.
    assertTrue(Regex("""ERROR - #\S+ClangCrashReporterImpl - clangd has crashed.*\n  attachments: CompilationInfo_fd\d+\.cpp\.txt, .*preprocessed_fd\d+\.cpp\.txt""")
                 .containsMatchIn(log.toString()), log.toString())
  }
}
