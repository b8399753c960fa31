package com.jetbrains.cidr.lang.workspace

import com.intellij.psi.PsiFile

/**
 * An extension outside the list, or a name with no dot, means unsupported.
 */
object OCSupportedFileChecker {
  /** Whether the file is a C, C++, Objective-C or CUDA file, by its name. */
  @JvmStatic
  fun isSupported(file: PsiFile): Boolean = OCLanguageKindCalculatorBase.calculateMinimalKindByExtension(file.getProject(), file.getName()) != null
}
