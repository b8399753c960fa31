// The launcher's `inspect SHORTNAME [PATH…]`: runs the inspection in batch, as Code › Inspect Code does, over the given
// files (relative to the project) or, when none is given, over the project's C/C++ files, and prints each problem:
// file, line, message, its problem group (a check) and its fixes.
package com.intellij.idea

import com.intellij.analysis.AnalysisScope
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ex.GlobalInspectionContextBase
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

object InspectCommand {
  private val C_CPP_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx", "h++")

  fun run(project: Project, shortName: String, paths: List<String>) {
    val base = Path.of(project.getBasePath()!!)
    val problems = inspect(project, shortName, paths.map(Path::of).ifEmpty {
      Files.walk(base).use { files ->
        files.filter { it.extension in C_CPP_EXTENSIONS && base.relativize(it).none { part -> part.name.startsWith(".") } }.sorted()
          .map(base::relativize).toList()
      }
    })
    println("${problems.sumOf { it.second.size }} problem(s) of $shortName")
    for ((path, list) in problems) for (problem in list) println(render(path, problem))
  }

  /** Runs the inspection over the files; gives each file's problems. */
  fun inspect(project: Project, shortName: String, paths: List<Path>): List<Pair<Path, List<ProblemDescriptor>>> {
    val files = paths.associateBy { OpenFileCommand.file(project, it.toString()) }
    val problems = GlobalInspectionContextBase(project).doInspections(AnalysisScope(project, files.keys), listOf(shortName))
    return files.map { (file, path) -> path to problems[file].orEmpty() }
  }

  fun render(path: Path, problem: ProblemDescriptor): String {
    val group = problem.getProblemGroup()?.getProblemName()?.let { " [$it]" } ?: ""
    val fixes = problem.getFixes().map { it.getName() }
    return "$path:${problem.getLineNumber() + 1}: ${problem.getDescriptionTemplate()}$group" + if (fixes.isEmpty()) "" else fixes.joinToString("; ", " [fixes: ", "]")
  }
}
