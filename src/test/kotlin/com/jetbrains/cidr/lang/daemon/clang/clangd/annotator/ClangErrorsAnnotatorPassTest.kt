/*
 * Checks that clangd's diagnostics for a C++ file reach the editor's highlights and follow later
 * edits of the document. Each test opens a temporary project with main.cpp through
 * ClangdTestProject, stores it in the shared field that close shuts after the test, and compares
 * the highlight strings it returns.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator

import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdTestProject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ClangErrorsAnnotatorPassTest {
  @TempDir
  lateinit var dir: Path
  private lateinit var project: Project

  private val text = """
    int f() {
      int unused = 1;
      return 0;
    }

    int main() {
      return undeclared;
    }
  """.trimIndent()

  private val warning = "WARNING 2:7-2:13 Unused variable 'unused' " +
                        "[fixes: Clang diagnostic (Suppress -Wunused-variable for statement, Suppress -Wunused-variable for file)]"

  @AfterEach
  fun close() = ProjectOpener.close(project)

  @Test
  fun `clangd's error and -Wall warning are highlighted with clangd's messages, the warning with its fix`() {
    project = ClangdTestProject.open(dir, mapOf("main.cpp" to text))
    // In "  return undeclared;" the name follows nine characters, so it starts at column 10, and
    // its ten letters end at 20.
    assertEquals(listOf(warning, "ERROR 7:10-7:20 Use of undeclared identifier 'undeclared'"), ClangdTestProject.highlights(project, "main.cpp"))
  }

  @Test
  fun `an edit of the document is parsed again and updates the highlights`() {
    project = ClangdTestProject.open(dir, mapOf("main.cpp" to text))
    assertEquals(2, ClangdTestProject.highlights(project, "main.cpp").size)
    val document = FileDocumentManager.getInstance().getDocument(ClangdTestProject.file(project, "main.cpp")) as DocumentImpl
    // Replacing the identifier with a call of f() leaves main valid, so only the warning is left.
    document.setText(text.replace("undeclared", "f()"))
    assertEquals(listOf(warning), ClangdTestProject.highlights(project, "main.cpp"))
  }
}
