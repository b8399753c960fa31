// Stand-in for the IntelliJ Platform's GeneralCommandLine: an executable, its parameters, working directory and environment.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import com.intellij.openapi.util.UserDataHolderBase
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Path

open class GeneralCommandLine() : UserDataHolderBase() {
  private var exePath: String? = null
  private val parameters = ArrayList<String>()
  private var workDirectory: File? = null
  private val environment = LinkedHashMap<String, String>()
  /**
   * No setter clears this, so the parent environment is always passed; the platform's class can
   * drop it through withParentEnvironmentType.
   */
  private var passParentEnvironment = true
  private var charset: Charset = Charsets.UTF_8

  constructor(vararg command: String) : this(command.toList())

  constructor(command: List<String>) : this() {
    if (command.isNotEmpty()) {
      exePath = command[0]
      parameters.addAll(command.drop(1))
    }
  }

  fun getExePath(): String = exePath ?: ""
  fun setExePath(path: String) { exePath = path }
  fun withExePath(path: String): GeneralCommandLine = apply { exePath = path }

  /**
   * Gives the backing list as a read-only List, where the platform gives its mutable
   * ParametersList.
   */
  fun getParametersList(): List<String> = parameters
  fun addParameter(parameter: String) { parameters.add(parameter) }
  fun addParameters(vararg parameters: String) { this.parameters.addAll(parameters) }
  fun addParameters(parameters: List<String>) { this.parameters.addAll(parameters) }
  fun withParameters(vararg parameters: String): GeneralCommandLine = apply { this.parameters.addAll(parameters) }
  fun withParameters(parameters: List<String>): GeneralCommandLine = apply { this.parameters.addAll(parameters) }

  fun getWorkDirectory(): File? = workDirectory
  fun setWorkDirectory(path: String?) { workDirectory = path?.let(::File) }
  fun withWorkDirectory(path: String?): GeneralCommandLine = apply { setWorkDirectory(path) }
  fun withWorkDirectory(dir: File?): GeneralCommandLine = apply { workDirectory = dir }
  fun withWorkingDirectory(dir: Path?): GeneralCommandLine = apply { workDirectory = dir?.toFile() }

  /** The variables set for this command, on top of the parent environment. */
  fun getEnvironment(): MutableMap<String, String> = environment
  fun withEnvironment(name: String, value: String): GeneralCommandLine = apply { environment[name] = value }
  fun withEnvironment(variables: Map<String, String>): GeneralCommandLine = apply { environment.putAll(variables) }
  fun getParentEnvironment(): Map<String, String> = if (passParentEnvironment) System.getenv() else emptyMap()
  fun getEffectiveEnvironment(): Map<String, String> = getParentEnvironment() + environment

  fun getCharset(): Charset = charset
  fun withCharset(charset: Charset): GeneralCommandLine = apply { this.charset = charset }

  fun getCommandLineList(): List<String> = listOf(getExePath()) + parameters
  fun getCommandLineString(): String = getCommandLineList().joinToString(" ") { if (' ' in it) "\"$it\"" else it }

  @Throws(ExecutionException::class)
  open fun createProcess(): Process {
    val builder = ProcessBuilder(getCommandLineList()).directory(workDirectory)
    if (!passParentEnvironment) builder.environment().clear()
    builder.environment().putAll(environment)
    try {
      return builder.start()
    }
    catch (e: java.io.IOException) {
      throw ExecutionException(e.message, e)
    }
  }

  override fun toString(): String = getCommandLineString()
}
