// Stand-in for the IntelliJ Platform's highlighting-pass registrar: the pass factories of a project, registered by the
// `highlightingPassFactory` extensions of plugin.xml, and the run of their passes over an open file in the order
// their dependencies give: each pass collects its information, then applies it to the editor.
package com.intellij.codeHighlighting

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

interface TextEditorHighlightingPassFactory {
  fun createHighlightingPass(file: PsiFile, editor: Editor): TextEditorHighlightingPass?
}

interface DirtyScopeTrackingHighlightingPassFactory : TextEditorHighlightingPassFactory {
  fun getPassId(): Int
}

/** Registers a plug-in's pass factories in a project's registrar. */
interface TextEditorHighlightingPassFactoryRegistrar {
  fun registerHighlightingPassFactory(registrar: TextEditorHighlightingPassRegistrar, project: Project)
}

class TextEditorHighlightingPassRegistrar(private val project: Project) {
  private class Registered(val factory: TextEditorHighlightingPassFactory, val id: Int, val after: Set<Int>)

  private val registered = ArrayList<Registered>()
  @Volatile private var initialized = false

  /** Registers a factory whose passes run after the passes of [runAfterCompletionOf] and [runAfterStartingOf]; gives its id. */
  @Synchronized
  fun registerTextEditorHighlightingPass(factory: TextEditorHighlightingPassFactory, runAfterCompletionOf: IntArray?,
                                        runAfterStartingOf: IntArray?, runIntentionsPassAfter: Boolean, forcedPassId: Int): Int {
    val id = if (forcedPassId > 0) forcedPassId else (registered.maxOfOrNull { it.id } ?: 0) + 1
    // Passes run one at a time here, so runAfterStartingOf waits just as runAfterCompletionOf
    // does, and runIntentionsPassAfter is ignored. The platform runs passes concurrently.
    registered.add(Registered(factory, id, (runAfterCompletionOf ?: IntArray(0)).toSet() + (runAfterStartingOf ?: IntArray(0)).toSet()))
    return id
  }

  /** Creates the passes for the file in its editor and runs them, each after those it depends on; gives the passes run. */
  fun runPasses(file: PsiFile, editor: Editor, indicator: ProgressIndicator): List<TextEditorHighlightingPass> {
    val passes = ArrayList<TextEditorHighlightingPass>()
    for (r in ordered()) {
      val pass = r.factory.createHighlightingPass(file, editor) ?: continue
      pass.setId(r.id)
      ProgressManager.getInstance().runProcess({
        pass.doCollectInformation(indicator)
        pass.doApplyInformationToEditor()
      }, indicator)
      passes.add(pass)
    }
    return passes
  }

  private fun ordered(): List<Registered> {
    synchronized(this) {
      if (!initialized) {
        initialized = true
        for (r in EP_NAME.extensionList) r.registerHighlightingPassFactory(this, project)
      }
    }
    val result = ArrayList<Registered>()
    val pending = synchronized(this) { ArrayList(registered) }
    while (pending.isNotEmpty()) {
      val next = pending.firstOrNull { r -> r.after.all { id -> pending.none { it.id == id } } } ?: pending.first()
      pending.remove(next)
      result.add(next)
    }
    return result
  }

  companion object {
    private val EP_NAME = ExtensionPointName<TextEditorHighlightingPassFactoryRegistrar>("com.intellij.highlightingPassFactory")

    @JvmStatic
    fun getInstance(project: Project): TextEditorHighlightingPassRegistrar = project.getService(TextEditorHighlightingPassRegistrar::class.java)
  }
}
