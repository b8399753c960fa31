package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent

/**
 * Which clang-tidy the IDE runs: the bundled one, or one the user names.
 */
class ClangTidySettings : PersistentStateComponent<ClangTidySettings.State> {
  class State {
    var useExternalClangTidy: Boolean = false
    var externalClangTidyPath: String? = null
  }

  private var myState = State()

  override fun getState(): State = myState

  override fun loadState(state: State) {
    myState = state
  }

  val useExternalClangTidy: Boolean get() = myState.useExternalClangTidy
  val externalClangTidyPath: String? get() = myState.externalClangTidyPath

  companion object {
    @JvmStatic
    fun getInstance(): ClangTidySettings? = ApplicationManager.getApplication().getService(ClangTidySettings::class.java)
  }
}
