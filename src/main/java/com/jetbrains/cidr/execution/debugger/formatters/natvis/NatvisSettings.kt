/*
 * Stores, for the whole application, the folders searched for .natvis files, persisted in
 * natvis.xml as strings. searchPaths turns them into Path objects on each read and back into
 * strings on write, and loadState replaces the whole state object.
 */
package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import java.nio.file.Path

/**
 * The user's folders of `.natvis` files, searched besides those of the project.
 */
@Service(Service.Level.APP)
@State(name = "NatvisSettings", storages = [Storage("natvis.xml")])
class NatvisSettings : PersistentStateComponent<NatvisSettings.State> {
  class State {
    var searchPaths: List<String> = emptyList()
  }

  private var state = State()

  /**
   * Each read builds a new list of paths, so changing the returned list leaves the stored state as
   * it was.
   */
  var searchPaths: List<Path>
    get() = state.searchPaths.map { Path.of(it) }
    set(value) {
      state.searchPaths = value.map { it.toString() }
    }

  override fun getState(): State = state

  override fun loadState(state: State) {
    this.state = state
  }

  companion object {
    @JvmStatic
    fun getInstance(): NatvisSettings = service()
  }
}
