package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

/**
 * The project's clangd settings, kept with the project.
 */
@State(name = "ClangdSettings", storages = [Storage("clangd.xml")])
class ClangdSettings : PersistentStateComponent<ClangdSettings.State> {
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
    var indexerModulesCacheMb: Int = 1024
    var indexingThreadsNum: Int = 0
    var indexerRestrictUpdatingThreads: Boolean = true
    var indexerShowDebugMessages: Boolean = false
    var indexerUseModules: Boolean = false
  }

  private var myState = State()

  override fun getState(): State = myState

  override fun loadState(state: State) {
    myState = state
  }

  val isClangdOn: Boolean get() = myState.clangdOn
  val isIndexerOn: Boolean get() = myState.indexerOn
  val isClangTidyViaClangd: Boolean get() = myState.clangTidyViaClangd
  val isNavigationViaClangd: Boolean get() = myState.navigationViaClangd
  val isParameterInfoViaClangd: Boolean get() = myState.parameterInfoViaClangd
  val clangFlags: String get() = myState.clangFlags
  val isClangdShowErrors: Boolean get() = myState.clangdShowErrors
  val clangdMessagesFilters: String get() = myState.clangdMessagesFilters
  val indexerSkipBodies: Boolean get() = myState.indexerSkipBodies
  val indexerSkipImplicitInstantiations: Boolean get() = myState.indexerSkipImplicitInstantiations
  val indexerModulesCacheMb: Int get() = myState.indexerModulesCacheMb
  val indexingThreadsNum: Int get() = myState.indexingThreadsNum
  val indexerRestrictUpdatingThreads: Boolean get() = myState.indexerRestrictUpdatingThreads
  val indexerShowDebugMessages: Boolean get() = myState.indexerShowDebugMessages
  val indexerUseModules: Boolean get() = myState.indexerUseModules

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ClangdSettings? = project.getService(ClangdSettings::class.java)
  }
}
