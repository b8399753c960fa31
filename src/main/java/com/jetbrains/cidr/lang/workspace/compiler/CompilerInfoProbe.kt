/*
 * Builds a CompilerInfo for one configuration by running its compiler once with the
 * configuration's switches plus `-x <language> -E -dM -v` on the null device, so it preprocesses
 * empty input. `#define` lines of stdout give the defines and, from `__cplusplus` or
 * `__STDC_VERSION__`, the language standard; the `-v` blocks on stderr give the search paths,
 * classed against the `-I` switches; `-include` switches give the implicit includes. A failed run
 * still yields a CompilerInfo, with the switches and implicit includes but no defines, features or
 * paths.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.CUDALanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File
import java.nio.file.Path

/**
 * Runs a compiler once with a configuration's switches on an empty input, and reads what it says: its predefined macros
 * (`-dM`), its header search paths (`-v`) and, from the macros, its language standard.
 */
internal object CompilerInfoProbe {
  private val LOG = Logger.getInstance(CompilerInfoProbe::class.java)

  fun collect(project: Project, environment: CidrToolEnvironment, languageKind: OCLanguageKind, compilerKind: OCCompilerKind,
              executable: File, workingDir: File, switches: List<String>): CompilerInfo {
    // Appended after the configuration's switches, so the probe's language and the empty input
    // come last.
    val args = switches + listOf("-x", languageName(languageKind), "-E", "-dM", "-v", nullDevice())
    val (output, error) = OCCompilerBase.runProcess(environment, executable.toPath(), args, workingDir)
    // A nonzero exit is a failure, as is a run that could not start or timed out; with no output
    // at all the exit code is recorded as -1.
    if (output == null || output.getExitCode() != 0) {
      LOG.warn("$executable ${args.joinToString(" ")} failed: ${output?.stderr ?: error?.message}")
      // Failures are also reported to the event collector.
      CompilerInfoEventCollector.COLLECT_FAILED.log(project)
      return CompilerInfo(CidrCompilerSwitches(switches), listOf(), mapOf<OCCompilerFeatures.Type<*>?, Any>(), listOf(),
                          implicitIncludes(switches, workingDir), listOf(), listOf(), output?.getStderrLines().orEmpty(),
                          output?.getExitCode() ?: -1)
    }
    CompilerInfoEventCollector.logLanguageCompilerPair(project, languageKind, compilerKind)
    // Only `#define ` lines of stdout are kept.
    val defines = output.getStdoutLines().filter { it.startsWith("#define ") }
    val features = HashMap<OCCompilerFeatures.Type<*>?, Any>()
    features[OCCompilerFeatures.LANGUAGE_STANDARD] = languageStandard(languageKind, defines)
    // Warnings are the stderr lines containing `warning: `.
    return CompilerInfo(CidrCompilerSwitches(switches), defines, features, searchPaths(output.getStderrLines(), switches, workingDir),
                        implicitIncludes(switches, workingDir), listOf(), listOf(),
                        output.getStderrLines().filter { "warning: " in it })
  }

  private fun languageName(kind: OCLanguageKind): String = when (kind) {
    CLanguageKind.C -> "c"
    CLanguageKind.OBJ_C -> "objective-c"
    CLanguageKind.OBJ_CPP -> "objective-c++"
    CUDALanguageKind.CUDA -> "cuda"
    else -> "c++"
  }

  /**
   * Windows is recognised by its backslash separator; elsewhere the null device is /dev/null.
   */
  private fun nullDevice(): String = if (File.separatorChar == '\\') "NUL" else "/dev/null"

  private fun languageStandard(kind: OCLanguageKind, defines: List<String>): OCLanguageStandard {
    // For example `#define __cplusplus 201703L` gives 201703 once the `L` suffix is trimmed; a
    // missing or non-numeric value gives null, and then 0 is passed on.
    fun value(name: String): Long? =
      defines.firstOrNull { it.startsWith("#define $name ") }?.substringAfter("#define $name ")?.trim()?.trimEnd('L', 'l')?.toLongOrNull()
    // GNU mode unless `__STRICT_ANSI__` is defined, as `-std=c++17` does and `-std=gnu++17` does
    // not.
    val gnu = defines.none { it.startsWith("#define __STRICT_ANSI__") }
    return if (kind.isCpp) OCLanguageStandard.fromVersionMacro(true, value("__cplusplus") ?: 0, gnu)
    else OCLanguageStandard.fromVersionMacro(false, value("__STDC_VERSION__") ?: 0, gnu)
  }

  /** The directories `-v` lists: quoted ones, then user (`-I`), system and framework ones. */
  private fun searchPaths(stderr: List<String>, switches: List<String>, workingDir: File): List<HeadersSearchPath> {
    // `-I` dirs are normalized like the listed paths so the two compare equal; `-Iinc` run in
    // `/work` becomes `/work/inc`.
    val userDirs = switchValues(switches, "-I").map { normalize(it, workingDir) }.toSet()
    val result = ArrayList<HeadersSearchPath>()
    var quoted: Boolean? = null
    for (line in stderr) {
      when {
        // `quoted` tracks the block: true in the quote list, false in the angle list, null
        // outside, where indented lines are ignored.
        line.startsWith("#include \"...\" search starts here") -> quoted = true
        line.startsWith("#include <...> search starts here") -> quoted = false
        line.startsWith("End of search list") -> quoted = null
        quoted != null && line.startsWith(" ") -> {
          val framework = line.endsWith(" (framework directory)")
          // `/opt/F (framework directory)` yields the path `/opt/F`.
          val path = normalize(line.trim().removeSuffix("(framework directory)").trim(), workingDir)
          // Order matters: each entry of the quote list is QUOTE even if it was an `-I` dir; in
          // the angle list a framework comes first, then a match with an `-I` dir makes it USER,
          // and the rest are SYSTEM.
          val kind = when {
            quoted == true -> HeadersSearchPath.Kind.QUOTE
            framework -> HeadersSearchPath.Kind.FRAMEWORK
            path in userDirs -> HeadersSearchPath.Kind.USER
            else -> HeadersSearchPath.Kind.SYSTEM
          }
          result.add(HeadersSearchPath(path, kind))
        }
      }
    }
    return result
  }

  private fun implicitIncludes(switches: List<String>, workingDir: File): List<File> =
    switchValues(switches, "-include").map { File(normalize(it, workingDir)) }

  /** The values of a switch, given glued (`-Ifoo`) or as the next argument (`-I foo`). */
  private fun switchValues(switches: List<String>, name: String): List<String> {
    val values = ArrayList<String>()
    // `-Ifoo` gives `foo`; a trailing `-I` with no next argument adds nothing; `-include-pch` and
    // other `-include-` switches are not taken as `-include` values.
    for ((i, arg) in switches.withIndex()) {
      if (arg == name) switches.getOrNull(i + 1)?.let { values.add(it) }
      else if (arg.startsWith(name) && arg.length > name.length && !arg.startsWith("-include-")) values.add(arg.substring(name.length))
    }
    return values
  }

  /**
   * Relative paths resolve against the working directory and absolute ones stay as given; `.` and
   * `..` are folded, so `../inc` in `/work/src` gives `/work/inc`.
   */
  private fun normalize(path: String, workingDir: File): String = workingDir.toPath().resolve(Path.of(path)).normalize().toString()
}
