package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path

/**
 * The project's C/C++ model: its resolve configurations, read from the compilation database `compile_commands.json`
 * in the project's directory when the project opens.
 */
class OCWorkspace(private val project: Project) {
  /**
   * The list is replaced whole on load and never mutated, so readers on other threads see either
   * the old list or the new one.
   */
  @Volatile
  var configurations: List<OCResolveConfiguration> = emptyList()
    private set

  @Volatile
  private var configurationsByFile: Map<VirtualFile, List<OCResolveConfiguration>> = emptyMap()

  /** The configuration chosen for the files it compiles, over the others that compile them. */
  @Volatile
  var preselectedConfiguration: OCResolveConfiguration? = null

  fun getConfigurationsForFile(file: VirtualFile?): List<OCResolveConfiguration> = file?.let { configurationsByFile[it] }.orEmpty()

  /** Loads the configurations, then runs the activities that wait for them. */
  suspend fun load() {
    // A project with no base path or no database keeps the empty lists, and language support is
    // left as it was.
    val database = Path.of(project.getBasePath() ?: return, COMPILATION_DATABASE)
    if (!Files.isRegularFile(database)) return
    val loaded = withContext(Dispatchers.IO) { CompilationDatabase.read(project, database) }
    // A file compiled by several commands maps to all of them, in database order. This is set
    // before configurations.
    configurationsByFile = loaded.flatMap { c -> c.sources.map { it to c } }.groupBy({ it.first }, { it.second })
    configurations = loaded
    project.putUserData(OCLanguage.LANGUAGE_SUPPORT_DISABLED, false)
    LOG.info("Loaded ${loaded.size} resolve configurations from $database")
    // Every loaded activity finishes before any initialized activity starts, since each one is
    // awaited in turn.
    for (activity in RunAfterOCWorkspaceIsLoaded.EP_NAME.extensionList) activity.runActivitySuspend(project)
    for (activity in RunAfterOCWorkspaceIsInitialized.EP_NAME.extensionList) activity.runActivitySuspend(project)
  }

  companion object {
    const val COMPILATION_DATABASE: String = "compile_commands.json"
    private val LOG = Logger.getInstance(OCWorkspace::class.java)

    @JvmStatic
    fun getInstance(project: Project): OCWorkspace = project.getService(OCWorkspace::class.java)
  }
}

/** Loads the project's configurations when it opens. */
internal class OCWorkspaceStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) = OCWorkspace.getInstance(project).load()
}
