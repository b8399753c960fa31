// Stand-in for the IntelliJ Platform's HighlightInfoHolder: the highlights made for a file.
package com.intellij.codeInsight.daemon.impl.analysis

import com.intellij.psi.PsiFile

class HighlightInfoHolder(val contextFile: PsiFile)
