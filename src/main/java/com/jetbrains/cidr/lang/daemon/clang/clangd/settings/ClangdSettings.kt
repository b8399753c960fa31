/*
 * Keeps the project's clangd options in clangd.xml as a mutable State bean and exposes them as
 * properties. The platform calls getState to save and loadState to restore, and loadState replaces
 * the whole bean. Writable properties go through update, which ignores equal values and otherwise
 * stores the new one and then publishes onClangdSettingsChanged. The other options have only
 * getters here. rehighlight restarts highlighting in every open project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils

/**
 * The project's clangd settings, kept with the project. A change made through a setter is told to [ClangdSettingsListener.TOPIC].
 */
@State(name = "ClangdSettings", storages = [Storage("clangd.xml")])
class ClangdSettings(private val project: Project) : PersistentStateComponent<ClangdSettings.State> {
  /** Which engine completes code. */
  enum class CompletionType { Clangd, Builtin }

  /**
   * The serializer builds an empty State and fills in the stored fields, so each field is a public
   * var with a default, and a field absent from clangd.xml keeps that default.
   */
  class State {
    var clangdOn: Boolean = true
    var indexerOn: Boolean = true
    var clangTidyViaClangd: Boolean = true
    var navigationViaClangd: Boolean = true
    var parameterInfoViaClangd: Boolean = true
    /** Extra clang flags for every file, comma-separated. */
    var clangFlags: String = ""
    var clangdShowErrors: Boolean = true
    /** Patterns of clangd's error lines, and `clion-method:NAME` lines, kept out of the log; one a line. */
    var clangdMessagesFilters: String = ""
    var indexerSkipBodies: Boolean = false
    var indexerSkipImplicitInstantiations: Boolean = false
    /**
     * Measured in megabytes, so the default of 1024 is one gibibyte.
     */
    var indexerModulesCacheMb: Int = 1024
    var indexingThreadsNum: Int = 0
    var indexerRestrictUpdatingThreads: Boolean = true
    var indexerShowDebugMessages: Boolean = false
    var indexerUseModules: Boolean = false
    var completionType: CompletionType = CompletionType.Clangd
    var completeInNamespacesByDefault: Boolean = false
    var indexerShowProgress: Boolean = true
  }

  /**
   * loadState swaps this object as a whole, so every getter reads through myState instead of
   * caching its fields.
   */
  private var myState = State()

  override fun getState(): State = myState

  /**
   * Takes the loaded bean as is and publishes nothing, so listeners hear only of changes made
   * through the setters.
   */
  override fun loadState(state: State) {
    myState = state
  }

  val isClangdOn: Boolean get() = myState.clangdOn
  val isIndexerOn: Boolean get() = myState.indexerOn
  /**
   * A setter passes the old value, the new one and a store lambda to update; setting true when the
   * value is already true stores and publishes nothing.
   */
  var isClangTidyViaClangd: Boolean
    get() = myState.clangTidyViaClangd
    set(value) = update(myState.clangTidyViaClangd, value) { myState.clangTidyViaClangd = it }
  var isNavigationViaClangd: Boolean
    get() = myState.navigationViaClangd
    set(value) = update(myState.navigationViaClangd, value) { myState.navigationViaClangd = it }
  var isParameterInfoViaClangd: Boolean
    get() = myState.parameterInfoViaClangd
    set(value) = update(myState.parameterInfoViaClangd, value) { myState.parameterInfoViaClangd = it }
  var clangFlags: String
    get() = myState.clangFlags
    set(value) = update(myState.clangFlags, value) { myState.clangFlags = it }
  var isClangdShowErrors: Boolean
    get() = myState.clangdShowErrors
    set(value) = update(myState.clangdShowErrors, value) { myState.clangdShowErrors = it }
  var completionType: CompletionType
    get() = myState.completionType
    set(value) = update(myState.completionType, value) { myState.completionType = it }
  var isCompleteInNamespacesByDefault: Boolean
    get() = myState.completeInNamespacesByDefault
    set(value) = update(myState.completeInNamespacesByDefault, value) { myState.completeInNamespacesByDefault = it }
  /**
   * These have no setter here: they change only through loadState or through edits to the object
   * getState returns.
   */
  val clangdMessagesFilters: String get() = myState.clangdMessagesFilters
  val indexerSkipBodies: Boolean get() = myState.indexerSkipBodies
  val indexerSkipImplicitInstantiations: Boolean get() = myState.indexerSkipImplicitInstantiations
  val indexerModulesCacheMb: Int get() = myState.indexerModulesCacheMb
  val indexingThreadsNum: Int get() = myState.indexingThreadsNum
  val indexerRestrictUpdatingThreads: Boolean get() = myState.indexerRestrictUpdatingThreads
  val indexerShowDebugMessages: Boolean get() = myState.indexerShowDebugMessages
  val indexerUseModules: Boolean get() = myState.indexerUseModules
  val indexerShowProgress: Boolean get() = myState.indexerShowProgress

  /** Whether clangd works for the project: on in the settings, or as forced, in a trusted project. */
  val isClangdEnabled: Boolean get() = ClangUtils.isClangdOn(project)

  /**
   * Compares with equals, so an equal clangFlags string counts as no change. Storing comes before
   * publishing, so listeners that read the settings already see the new value.
   */
  private inline fun <T> update(old: T, new: T, store: (T) -> Unit) {
    if (old == new) return
    store(new)
    // syncPublisher calls each subscriber on this thread before the setter returns.
    project.getMessageBus().syncPublisher(ClangdSettingsListener.TOPIC).onClangdSettingsChanged()
  }

  companion object {
    /**
     * Callers must handle a null service.
     */
    @JvmStatic
    fun getInstance(project: Project): ClangdSettings? = project.getService(ClangdSettings::class.java)

    /** Has the files of the open projects highlighted anew, as the settings now say. */
    @JvmStatic
    fun rehighlight() {
      // Restarts analysis in every open project, not only this one, so all open files are
      // highlighted again.
      for (project in ProjectManager.getInstance().getOpenProjects()) DaemonCodeAnalyzer.getInstance(project).restart()
    }
  }
}
