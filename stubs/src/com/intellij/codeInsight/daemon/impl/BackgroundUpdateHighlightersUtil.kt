// Stand-in for the IntelliJ Platform's BackgroundUpdateHighlightersUtil and the document markup model: the highlights of
// a document, by the highlighting pass that made them. A pass's new highlights replace its old ones in the range.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import java.util.Collections
import java.util.WeakHashMap

object BackgroundUpdateHighlightersUtil {
  private val byDocument = Collections.synchronizedMap(WeakHashMap<Document, MutableMap<Int, List<HighlightInfo>>>())

  @JvmStatic
  fun setHighlightersToEditor(project: Project, file: PsiFile, document: Document, startOffset: Int, endOffset: Int,
                              highlights: Collection<HighlightInfo>, group: Int) {
    synchronized(byDocument) {
      val passes = byDocument.getOrPut(document) { LinkedHashMap() }
      val kept = passes[group].orEmpty().filter { it.endOffset < startOffset || it.startOffset > endOffset }
      passes[group] = kept + highlights
    }
  }

  fun dropHighlights(document: Document) {
    byDocument.remove(document)
  }

  /** The document's highlights, in document order. */
  @JvmStatic
  fun getHighlights(document: Document): List<HighlightInfo> = synchronized(byDocument) {
    byDocument[document].orEmpty().values.flatten().sortedWith(compareBy({ it.startOffset }, { it.endOffset }))
  }
}
