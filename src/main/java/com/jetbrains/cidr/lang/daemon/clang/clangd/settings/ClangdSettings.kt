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

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ClangdSettings? = project.getService(ClangdSettings::class.java)
  }
}
