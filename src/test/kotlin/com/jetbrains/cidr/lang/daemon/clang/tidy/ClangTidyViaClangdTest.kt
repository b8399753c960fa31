/*
 * Checks that clang-tidy's and clazy's findings reach the editor highlights along with clangd's
 * own, that the inspection profile can switch them off, and that the built-in tools start and
 * report versions. Each project test opens a project with ClangdTestProject in the JUnit temporary
 * directory and keeps it in project, which the AfterEach method closes.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.idea.OpenFileCommand
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils.ClangTool
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdTestProject
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClangTidyViaClangdTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var project: Project

  @AfterEach
  fun close() {
    // The version test never assigns project, so reading the field without this check would throw
    // for that test.
    if (::project.isInitialized) ProjectOpener.close(project)
  }

  @Test
  fun `clang-tidy's and clazy's findings come with clangd's, with check names and fixes, the fix writing nullptr`() {
    project = ClangdTestProject.open(dir, mapOf("main.cpp" to """
      template <typename K, typename V> class QMap {};
      QMap<int*, int> map;
      bool f() { int *p = 0; return p != nullptr; }
    """.trimIndent()), checks = true)
    // Each highlight is rendered as severity, start and end as line:column, message, check name
    // and fixes; for example 2:1-2:5 covers "QMap" on the second source line, and 3:21-3:22 covers
    // the "0" at column 21 of "bool f() { int *p = 0; ...".
    val highlights = ClangdTestProject.highlights(project, "main.cpp")
    // The failure message is every highlight joined by newlines, so a failing run shows what did
    // arrive.
    assertTrue("WARNING 2:1-2:5 Use QHash<K,T> instead of QMap<K,T> when K is a pointer [clazy-qmap-with-pointer-key]" in highlights &&
               "WARNING 3:21-3:22 use nullptr [modernize-use-nullptr] [fixes: change '0' to 'nullptr']" in highlights,
               highlights.joinToString("\n"))

    // single throws unless exactly one highlight carries the use-nullptr check, and the !! treats
    // a highlight without a description as an error.
    val nullptr = OpenFileCommand.highlight(project, Path.of("main.cpp")).single { "[modernize-use-nullptr]" in it.getDescription()!! }
    // The fix's action is invoked with no editor and no file.
    nullptr.findRegisteredQuickFix { descriptor, _ -> descriptor.getAction().invoke(project, null, null) }
    // This reads the in-memory document, so it sees the fix before anything is saved.
    val text = FileDocumentManager.getInstance().getDocument(ClangdTestProject.file(project, "main.cpp"))!!.getText()
    assertTrue("int *p = nullptr;" in text, text)
    val after = ClangdTestProject.highlights(project, "main.cpp")
    // The nullptr finding must be gone while the clazy one remains, which shows these highlights
    // come from a new run after the edit.
    assertTrue(after.none { "modernize-use-nullptr" in it } && after.any { "clazy-qmap-with-pointer-key" in it }, after.joinToString("\n"))
  }

  @Test
  fun `with the ClangTidy inspection off in the profile only clangd's own diagnostics are left`() {
    project = ClangdTestProject.open(dir, mapOf("main.cpp" to "int f() {\n  int *p = 0;\n  return 0;\n}\n"), checks = true)
    // Only the ClangTidy tool is disabled; the expected list then holds only clangd's
    // unused-variable warning on "p" at 2:8-2:9 and no use-nullptr finding for "int *p = 0".
    ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME)
      .setToolEnabled(ClangTidyInspection.getInspectionShortName(), false)
    assertEquals(listOf("WARNING 2:8-2:9 Unused variable 'p' " +
                        "[fixes: Clang diagnostic (Suppress -Wunused-variable for statement, Suppress -Wunused-variable for file)]"),
                 ClangdTestProject.highlights(project, "main.cpp"))
  }

  @Test
  fun `the bundled clang-tidy, clazy-standalone and clangd are found under the home and run`() {
    // Asks each tool, at its built-in path, for its version and blocks on the future.
    fun version(tool: ClangTool) = ClangUtils.getClangToolVersionAsync(tool, ClangUtils.getBuiltinClangToolPath(tool).path).get()
    assertTrue(CommonClangTidyUtil.CLANG_TIDY_VERSION_PATTERN.matcher(version(ClangTool.ClangTidy)).matches())
    assertTrue("clazy version " in version(ClangTool.ClazyStandalone))
    assertTrue(ClangUtils.VERSION_PATTERN.matcher(version(ClangTool.Clangd)).matches())
    // clang-tidy's default path must be the built-in one.
    assertEquals(ClangUtils.getBuiltinClangToolPath(ClangTool.ClangTidy), CommonClangTidyUtil.getClangTidyPath())
  }
}
