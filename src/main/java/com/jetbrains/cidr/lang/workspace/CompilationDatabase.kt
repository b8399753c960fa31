/*
 * Turns each entry of a compile_commands.json array into one OCResolveConfiguration. For each
 * entry it finds the source file on disk, takes the argument list, resolves the compiler
 * executable, strips the source and output switches, picks the language and probes the compiler
 * once through CompilerInfoProbe. Compiler kinds come from one resolver cache shared over the
 * whole read, and a per-name counter gives repeated file names distinct display names.
 */
package com.jetbrains.cidr.lang.workspace

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.CUDALanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoProbe
import com.jetbrains.cidr.lang.workspace.compiler.resolver.OCCompilerResolverCache
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads a JSON compilation database: one resolve configuration per command, with the compiler's kind and what one run
 * of the compiler says.
 */
internal object CompilationDatabase {
  private val LOG = Logger.getInstance(CompilationDatabase::class.java)

  /** Switches that name the output or dependency files; the one after a switch of the first group is its value. */
  private val OUTPUT_SWITCHES_WITH_VALUE = setOf("-o", "-MF", "-MT", "-MQ")
  private val OUTPUT_SWITCHES = setOf("-c", "-M", "-MM", "-MD", "-MMD", "-MP")

  fun read(project: Project, database: Path): List<OCResolveConfiguration> {
    val resolverCache = OCCompilerResolverCache()
    val names = HashMap<String, Int>()
    val result = ArrayList<OCResolveConfiguration>()
    // Each entry needs string `directory` and `file` fields; an entry whose file is not found on
    // disk is logged and skipped.
    for (element in JsonParser.parseString(Files.readString(database)).asJsonArray) {
      val entry = element.asJsonObject
      val directory = File(entry["directory"].asString)
      val fileName = entry["file"].asString
      // `file` may be absolute or relative to `directory`; resolving against an absolute path
      // yields that path unchanged.
      val file = LocalFileSystem.getInstance().findFileByIoFile(directory.toPath().resolve(fileName).toFile())
      if (file == null) {
        LOG.warn("$database: no file $fileName in $directory")
        continue
      }
      val args = arguments(entry)
      // An entry with no arguments gives no configuration.
      if (args.isEmpty()) continue
      val executable = findExecutable(args[0], directory)
      val switches = compilerSwitches(args.drop(1), fileName, file.getPath())
      // A file whose language is not recognized is skipped before any compiler is run.
      val kind = languageKind(project, switches, file.getName()) ?: continue
      val environment = CidrToolEnvironment()
      val compilerKind = resolverCache.getOrResolve(project, executable.toPath(), environment)
      val info = CompilerInfoProbe.collect(project, environment, kind, compilerKind, executable, directory, switches)
      val settings = OCCompilerSettings(compilerKind, executable, directory, CidrCompilerSwitches(switches), info)

      // Without a project base path, the bare file name is used.
      val relativeName = project.getBasePath()?.let { base -> Path.of(base).relativize(file.toNioPath()).toString() } ?: file.getName()
      val count = names.merge(relativeName, 1, Int::plus)!!
      result.add(OCResolveConfiguration(if (count == 1) relativeName else "$relativeName ($count)", listOf(file), kind, settings))
    }
    return result
  }

  /**
   * `arguments` wins over `command`; with neither the list is empty.
   */
  private fun arguments(entry: JsonObject): List<String> =
    entry["arguments"]?.asJsonArray?.map { it.asString } ?: entry["command"]?.asString?.let { ClangUtils.splitCommandLine(it) }.orEmpty()

  private fun findExecutable(name: String, directory: File): File {
    val file = File(name)
    if (file.isAbsolute) return file
    // A name with a separator, such as `./bin/cc`, is taken relative to the entry's directory; a
    // bare name such as `gcc` is looked up on PATH, the first executable hit winning, else the
    // bare relative file is kept.
    if (name.contains('/') || name.contains(File.separatorChar)) return File(directory, name).absoluteFile
    return System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).map { File(it, name) }.firstOrNull { it.canExecute() } ?: file
  }

  /** The switches without the source file and the output switches. */
  private fun compilerSwitches(args: List<String>, fileName: String, filePath: String): List<String> {
    val switches = ArrayList<String>()
    var skipNext = false
    for (arg in args) {
      when {
        // The value after an output switch, such as `out.o` in `-o out.o`, is dropped with it.
        skipNext -> skipNext = false
        arg in OUTPUT_SWITCHES_WITH_VALUE -> skipNext = true
        // Glued forms such as `-oout.o` are dropped too; `&&` binds tighter than `||`, so the
        // length check applies only to the `-o` prefix.
        arg in OUTPUT_SWITCHES || arg.startsWith("-o") && arg.length > 2 -> {}
        // The source is matched either as written in the entry or by its full path.
        arg == fileName || arg == filePath -> {}
        else -> switches.add(arg)
      }
    }
    return switches
  }

  /** The language that `-x` names, else the one the file's extension says. */
  private fun languageKind(project: Project, switches: List<String>, fileName: String): OCLanguageKind? {
    // Only the first `-x` counts; a `-x` with no value after it leaves the choice to the
    // extension.
    val language = switches.indexOf("-x").takeIf { it >= 0 }?.let { switches.getOrNull(it + 1) }
    return when (language) {
      "c", "c-header" -> CLanguageKind.C
      "c++", "c++-header" -> CLanguageKind.CPP
      "objective-c" -> CLanguageKind.OBJ_C
      "objective-c++" -> CLanguageKind.OBJ_CPP
      "cuda" -> CUDALanguageKind.CUDA
      else -> OCLanguageKindCalculatorBase.calculateMinimalKindByExtension(project, fileName)
    }
  }
}
