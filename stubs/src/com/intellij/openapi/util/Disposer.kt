// Stand-in for the IntelliJ Platform's Disposer: a tree of disposables, disposed children first.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val parents = HashMap<Disposable, Disposable>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic
  fun newDisposable(): Disposable = newDisposable("newDisposable")

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic
  fun newDisposable(parent: Disposable, debugName: String): Disposable = newDisposable(debugName).also { register(parent, it) }

  @JvmStatic
  fun register(parent: Disposable, child: Disposable): Unit = synchronized(this) {
    // If the parent is already disposed, this stub disposes the child at once; the platform throws
    // instead.
    if (parent in disposed) {
      dispose(child)
      return
    }
    parents.remove(child)?.let { children[it]?.remove(child) }
    children.getOrPut(parent) { ArrayList() }.add(child)
    parents[child] = parent
  }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    for (kid in kids.reversed()) dispose(kid)
    disposable.dispose()
  }
}
