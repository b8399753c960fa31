/*
 * Persists the clang-tidy settings at application level in clangTidy.xml. The platform stores the
 * State that getState returns and hands a stored one back through loadState. Every property below
 * reads or writes through whichever State is current at that moment.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/**
 * Which clang-tidy the IDE runs: the bundled one, or one the user names; and the bundled clang-tidy's version and
 * checks as last seen, to tell when an update brings new checks.
 */
@State(name = "ClangTidySettings", storages = [Storage("clangTidy.xml")])
class ClangTidySettings : PersistentStateComponent<ClangTidySettings.State> {
  class State {
    var useExternalClangTidy: Boolean = false
    var externalClangTidyPath: String? = null
    var previousClangTidyVersion: String? = null
    var previousClangTidyChecks: List<String>? = null
    var availableMisraChecks: List<String> = emptyList()
  }

  /**
   * loadState replaces the whole object, so the properties read it on each access instead of
   * holding values of their own.
   */
  private var myState = State()

  override fun getState(): State = myState

  override fun loadState(state: State) {
    myState = state
  }

  val useExternalClangTidy: Boolean get() = myState.useExternalClangTidy
  val externalClangTidyPath: String? get() = myState.externalClangTidyPath

  var previousClangTidyVersion: String?
    get() = myState.previousClangTidyVersion
    set(value) { myState.previousClangTidyVersion = value }

  /**
   * Null means no checks have been recorded, which differs from an empty set. The checks are
   * stored as a list but read back as a set, so a stored ["a", "a"] reads as {"a"}.
   */
  var previousClangTidyChecks: Set<String>?
    get() = myState.previousClangTidyChecks?.toSet()
    set(value) { myState.previousClangTidyChecks = value?.toList() }

  var availableMisraChecks: Set<String>
    get() = myState.availableMisraChecks.toSet()
    set(value) { myState.availableMisraChecks = value.toList() }

  companion object {
    @JvmStatic
    fun getInstance(): ClangTidySettings = ApplicationManager.getApplication().getService(ClangTidySettings::class.java)
  }
}
