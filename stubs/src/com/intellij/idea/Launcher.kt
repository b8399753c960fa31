// The host launcher: the one example that does the IDE's part. It opens a project directory as the IDE does
// (loads plugin.xml, runs the startup activities, makes the status-bar widgets), then reads one command per line from
// standard input.
package com.intellij.idea

import com.intellij.openapi.components.ComponentStore
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectOpener
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

object Launcher {
  @JvmStatic
  fun main(args: Array<String>) {
    val dir = args.singleOrNull()?.let { Path.of(it) }
    if (dir == null || !Files.isDirectory(dir)) {
      System.err.println("usage: launcher <project-dir>")
      exitProcess(2)
    }
    val project = ProjectOpener.open(dir)
    WidgetCommand.show(project)
    println("Opened project ${project.getName()} at ${project.getBasePath()}")
    while (true) {
      print("> ")
      System.out.flush()
      val line = readLine()?.trim() ?: break
      if (line.isEmpty()) continue
      val words = line.split(Regex("\\s+"))
      try {
        if (!run(project, words[0], words.drop(1))) break
      }
      catch (e: Exception) {
        println("error: ${e.message ?: e}")
      }
    }
    ComponentStore.save()
    ProjectOpener.close(project)
    exitProcess(0)
  }

  /** Performs one command; false ends the session. */
  private fun run(project: Project, command: String, args: List<String>): Boolean {
    when (command) {
      "settings" -> ShowSettingsUtil.showSettingsDialog(project, args.single())
      "quit" -> return false
      "open" -> OpenFileCommand.run(project, args.single())
      "action" -> ActionCommand.run(project, args[0], args.getOrNull(1))
      "notifications" -> ActionCommand.list(project)
      "notify" -> ActionCommand.notify(project, args[0].toInt(), args.drop(1).joinToString(" "))
      "inspection" -> InspectionCommand.run(project, args.single())
      "widget" -> WidgetCommand.run(project, args)
      "inspect" -> InspectCommand.run(project, args[0], args.drop(1))
      "break" -> DebugCommands.breakpoint(project, args.single())
      "debug" -> DebugCommands.debug(project, args)
      "continue" -> DebugCommands.resume(project)
      "threads" -> DebugCommands.threads(project)
      "select" -> DebugCommands.select(project, args.map(String::toLong))
      "console" -> DebugCommands.console(project, args.joinToString(" "))
      else -> println("unknown command: $command")
    }
    return true
  }
}
