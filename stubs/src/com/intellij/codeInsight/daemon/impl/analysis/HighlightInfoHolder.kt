// Stand-in for the IntelliJ Platform's HighlightInfoHolder: the highlights made for a file.
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.psi.PsiFile

class HighlightInfoHolder(val contextFile: PsiFile) {
  private val infos = ArrayList<HighlightInfo>()

  fun add(info: HighlightInfo?): Boolean = info != null && infos.add(info)

  fun clear() = infos.clear()

  fun size(): Int = infos.size

  fun get(i: Int): HighlightInfo = infos[i]
}
