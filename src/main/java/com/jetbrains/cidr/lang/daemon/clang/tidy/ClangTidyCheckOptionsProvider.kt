/*
 * Runs the clang-tidy binary with every check enabled and a config dump, parses the YAML output
 * and turns each CheckOptions entry into a ClangTidyCheckOption. The work runs on the IO
 * dispatcher in a project-level coroutine scope and is cancelled when the given disposable is
 * disposed; callers receive a CompletableFuture, or block on it through the test-only method. A
 * missing binary, a failing or noisy process, and malformed or unexpected YAML all give an empty
 * list, while an exception escaping the process run is logged and fails the future.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.cancelOnDispose
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.future.asCompletableFuture
import org.jetbrains.annotations.TestOnly
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.util.concurrent.CompletableFuture

private val LOG = Logger.getInstance(ClangTidyCheckOptionsProvider::class.java);

/**
 * This class is responsible for getting all [ClangTidyCheckOption] from clang-tidy.
 *
 * @param project The project for which these options are get.
 * @param parentDisposable The Disposable whose disposal cancels the loading of the options.
 */
class ClangTidyCheckOptionsProvider(private val project: Project, private val parentDisposable: Disposable) {

  /**
   * Gets all available [ClangTidyCheckOption] for the specified [project]
   */
  @TestOnly
  fun getAvailableOptions(): List<ClangTidyCheckOption> {
    try {
      // Blocks until the future completes; any failure, including a failed or cancelled future,
      // becomes an empty list.
      return getAvailableOptionsAsync().get()!!
    } catch (e: Exception) {
      LOG.warn("Failed to get Clang-Tidy checks options", e)
      return emptyList()
    }
  }

  fun getAvailableOptionsAsync(): CompletableFuture<List<ClangTidyCheckOption>> {
    val clangTidyPath = CommonClangTidyUtil.getClangTidyPath()
    // No process is started when the binary is absent; the caller gets an already completed
    // future.
    if (!clangTidyPath.exists()) {
      return CompletableFuture.completedFuture(emptyList());
    }

    val deferred = project.service<ClangTidyCheckOptionsScopeHolder>().coroutineScope.async(Dispatchers.IO){
      try {
        val outputText = getProcessOutput(clangTidyPath)
        return@async loadOptionsFromYaml(outputText);
      } catch (e: Exception) {
        LOG.warn("Failed to get Clang-Tidy options", e)
        throw e
      }
    }

    // Disposal cancels the deferred, which also cancels the future returned below.
    deferred.cancelOnDispose(parentDisposable)

    return deferred.asCompletableFuture()
  }

  private fun loadOptionsFromYaml(outputText: String?): List<ClangTidyCheckOption> {
    // getProcessOutput returns null on a non-zero exit or non-empty stderr, which ends here as an
    // empty list.
    if (outputText.isNullOrEmpty()) {
      return emptyList();
    }
    try {
      val yaml = Yaml()

      val yamlData = yaml.load<Map<String, Any>>(outputText)
      // A top level that is not a mapping fails on this call and is caught below as a
      // deserialization failure.
      if (!yamlData.containsKey("CheckOptions")) {
        LOG.warn("The output doesn't contain CheckOptions property")
        return emptyList()
      }

      // Two shapes are accepted: a mapping from option name to value, or a list of maps with "key"
      // and "value" entries.
      when (val checkOptions = yamlData["CheckOptions"]) {
        is Map<*, *> -> {
          return checkOptions.entries
            .mapNotNull { createOptionFromKeyValuePair(it.key, it.value) }
        }
        is List<*> -> {
          // List items that are not maps are dropped without a warning.
          return checkOptions
            .mapNotNull {
              if (it is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                val entry = it as Map<String, *>
                return@mapNotNull createOptionFromKeyValuePair(entry["key"], entry["value"])
              }
              return@mapNotNull null
            }
        }
        else -> {
          LOG.warn("Unknown type for CheckOptions property")
          return emptyList()
        }
      }
    } catch (e: Exception) {
      LOG.warn("Can't deserialize Clang-Tidy checks options output", e)
      return emptyList()
    }

  }

  /**
   * Both parts must load as strings; an entry whose value loads as a number, for example an
   * unquoted 3, is warned about and dropped.
   */
  private fun createOptionFromKeyValuePair(key: Any?, value: Any?): ClangTidyCheckOption? {
    if (key is String && value is String) {
      return ClangTidyCheckOption(key, value)
    }

    val keyClass = key?.javaClass?.simpleName ?: "<null>"
    val valueClass = value?.javaClass?.simpleName ?: "<null>"
    LOG.warn("Unknown type for check option property. " +
             "Actual key type: $keyClass, value type: $valueClass")
    return null
  }

  @Throws(ExecutionException::class)
  private fun getProcessOutput(clangTidyPath: File): String? {
    // -checks=* enables every check so the dumped config lists options for all of them.
    val cl = GeneralCommandLine(clangTidyPath.path, "-checks=*", "--dump-config")
    val processHandler = CapturingProcessHandler(cl)
    val output = processHandler.runProcess()

    val notEmptyStderr = output.stderr.isNotEmpty()

    // Success needs both a zero exit code and empty stderr; exit code 0 with a warning on stderr
    // still yields null.
    if (output.exitCode == 0 && !notEmptyStderr) {
      return output.stdout;
    }

    LOG.warn("Failed to get Clang-Tidy checks options: process exited with ${output.exitCode} code" +
             if (notEmptyStderr) " with not empty stderr" else "")

    return null;
  }
}
