package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.CUDALanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind

/**
 * Matching is case-sensitive on the text after the last dot, so "C" and "H" are C++ while "c" and
 * "h" are C. A name with no dot gives null.
 */
object OCLanguageKindCalculatorBase {
  /** The least language a file of this name can be written in, by its extension; a plain header counts as C. */
  @JvmStatic
  fun calculateMinimalKindByExtension(project: Project, fileName: String): OCLanguageKind? =
    when (fileName.substringAfterLast('.', "")) {
      "c", "h" -> CLanguageKind.C
      "cpp", "cc", "cxx", "c++", "C", "hpp", "hh", "hxx", "h++", "H", "ipp", "tpp", "inl" -> CLanguageKind.CPP
      "m" -> CLanguageKind.OBJ_C
      "mm" -> CLanguageKind.OBJ_CPP
      "cu", "cuh" -> CUDALanguageKind.CUDA
      else -> null
    }
}
