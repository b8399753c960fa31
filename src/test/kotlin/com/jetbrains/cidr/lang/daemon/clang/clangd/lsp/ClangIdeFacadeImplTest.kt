/*
 * Exercises how ClangIdeFacadeImpl turns a compile_commands.json into the command that clangd
 * parses a file with, and how it builds the clang-tidy configuration. openProject writes three
 * sources and a database into the temporary folder before opening it. command finds the file in
 * the local file system and blocks on the facade's future. The tests then inspect the resulting
 * command line and the text of predefined macros.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ClangIdeFacadeImplTest {
  @TempDir
  lateinit var dir: Path

  private val facade = ClangIdeFacadeImpl("test")

  /** a.cpp and b.cpp with their own -D and -std, b.cpp once more with another -D; c.cpp has no command. */
  private fun openProject(): Project {
    // Every source has the same body, so only the database entries tell the files apart.
    for (name in listOf("a.cpp", "b.cpp", "c.cpp")) Files.writeString(dir.resolve(name), "int main() { return 0; }\n")
    // The folder exists so that b.cpp's -Iinc names a real directory, which is expected back as an
    // absolute -I path.
    Files.createDirectory(dir.resolve("inc"))
    Files.writeString(dir.resolve("compile_commands.json"), """
      [
        {"directory": "$dir", "file": "a.cpp", "arguments": ["g++", "-DFOO=1", "-std=c++17", "-c", "a.cpp", "-o", "a.o"]},
        {"directory": "$dir", "file": "b.cpp", "command": "clang++ -DBAR=2 -std=c++20 -Iinc -c b.cpp -o b.o"},
        {"directory": "$dir", "file": "b.cpp", "command": "clang++ -DBAR=3 -std=c++20 -c b.cpp -o b3.o"}
      ]
    """.trimIndent())
    return ProjectOpener.open(dir)
  }

  private fun command(project: Project, name: String): ClangdCompilationCommand? {
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve(name))!!
    // get() waits for the asynchronous answer; a null result means the file has no command.
    return facade.getCompilationCommandAsync(ClangUrlConverter(), project, file, "", Cpp20ModulesContext.DISABLED, null).get()
  }

  @Test
  fun `each file's command carries its flags, standard, target and the compiler's macros`() {
    val project = openProject()
    val a = command(project, "a.cpp")!!
    assertTrue("-DFOO=1" in a.ccParams.commandLine, a.ccParams.commandLine.toString())
    // The database says -std=c++17, yet the last -std= flag is expected in its GNU form, gnu++17.
    assertEquals("-std=gnu++17", a.ccParams.commandLine.last { it.startsWith("-std=") })
    assertTrue(a.ccParams.commandLine.any { it.startsWith("--target=") && "-linux-" in it }, a.ccParams.commandLine.toString())
    // The source file's absolute path is expected as the very last argument.
    assertEquals(dir.resolve("a.cpp").toString(), a.ccParams.commandLine.last())
    assertTrue("#define __cplusplus 201703L\n" in a.ppDefines!!)
    assertTrue("#define __GNUC__ " in a.ppDefines!!)

    val b = command(project, "b.cpp")!!
    // b.cpp gets its first entry, with BAR=2, by default, and a.cpp's define does not leak into
    // it.
    assertTrue("-DBAR=2" in b.ccParams.commandLine && "-DFOO=1" !in b.ccParams.commandLine, b.ccParams.commandLine.toString())
    assertTrue("-I${dir.resolve("inc")}" in b.ccParams.commandLine, b.ccParams.commandLine.toString())
    assertEquals("-std=gnu++20", b.ccParams.commandLine.last { it.startsWith("-std=") })
    assertTrue("#define __cplusplus 202002L\n" in b.ppDefines!!)
    // __clang__ is expected because b.cpp's entries use clang++, while a.cpp's g++ gives __GNUC__.
    assertTrue("#define __clang__ 1\n" in b.ppDefines!!)
  }

  @Test
  fun `a GNU alias of a standard is taken as that standard, and a 64-bit PowerPC compiler gives a 64-bit target`() {
    Files.writeString(dir.resolve("p.cpp"), "int main() { return 0; }\n")
    // the compiler's own architecture macros are undefined, so only PowerPC's, both of them as on ppc64, are left
    Files.writeString(dir.resolve("compile_commands.json"), """
      [{"directory": "$dir", "file": "p.cpp", "arguments": ["g++", "-std=gnu++1z", "-U__x86_64__", "-U__amd64__", "-U__aarch64__",
        "-D__powerpc__", "-D__powerpc64__", "-c", "p.cpp"]}]
    """.trimIndent())
    val args = command(ProjectOpener.open(dir), "p.cpp")!!.ccParams.commandLine
    assertTrue(args.any { it.startsWith("--target=powerpc64-") }, args.toString())
    // Only one -std= flag is expected: gnu++1z is kept as given, not rewritten or joined by
    // another.
    assertEquals(listOf("-std=gnu++1z"), args.filter { it.startsWith("-std=") })
  }

  @Test
  fun `a file with no command gets none`() {
    assertNull(command(openProject(), "c.cpp"))
  }

  @Test
  fun `the preselected configuration wins, as the selected run configuration says`() {
    val project = openProject()
    assertTrue("-DBAR=2" in command(project, "b.cpp")!!.ccParams.commandLine)
    // Selecting the configuration named "b.cpp (2)" makes the second b.cpp entry, the one with
    // BAR=3, the one that is used.
    RunManager.getInstance(project).selectedConfiguration = RunnerAndConfigurationSettings("b.cpp (2)")
    val args = command(project, "b.cpp")!!.ccParams.commandLine
    assertTrue("-DBAR=3" in args && "-DBAR=2" !in args, args.toString())
  }

  @Test
  fun `the clang-tidy config follows the enabled inspections`() {
    val project = openProject()
    val file = LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("a.cpp"))!!
    val config = facade.getClangTidyConfig(project, file)!!
    // With the default inspections, the Checks string first disables everything, then enables
    // bugprone-*, and ends by excluding clion-*.
    assertTrue(config.config!!.contains("\"Checks\":\"-*,bugprone-*") && config.config!!.contains(",-clion-*\""), config.config)
    assertEquals("{\"Checks\":\"-*\",\"CheckOptions\":[]}", config.clionConfig)

    // With the ClangTidy tool turned off in the project profile, a result is still returned but it
    // carries no config.
    ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME).setToolEnabled("ClangTidy", false)
    assertNull(facade.getClangTidyConfig(project, file)!!.config)
  }
}
