// Stand-in for the IntelliJ Platform's HighlightInfoType: a highlight's severity and the colour-scheme key it is drawn with.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey
import com.intellij.psi.PsiElement

interface HighlightInfoType {
  fun getSeverity(element: PsiElement?): HighlightSeverity
  fun getAttributesKey(): TextAttributesKey

  class HighlightInfoTypeImpl(private val severity: HighlightSeverity, private val key: TextAttributesKey) : HighlightInfoType {
    override fun getSeverity(element: PsiElement?): HighlightSeverity = severity
    override fun getAttributesKey(): TextAttributesKey = key
    override fun toString(): String = "HighlightInfoType($severity, $key)"
  }

  companion object {
    @JvmField val ERROR: HighlightInfoType = HighlightInfoTypeImpl(HighlightSeverity.ERROR, createTextAttributesKey("ERRORS_ATTRIBUTES"))
    @JvmField val WARNING: HighlightInfoType = HighlightInfoTypeImpl(HighlightSeverity.WARNING, createTextAttributesKey("WARNING_ATTRIBUTES"))
    @JvmField val WEAK_WARNING: HighlightInfoType = HighlightInfoTypeImpl(HighlightSeverity.WEAK_WARNING, createTextAttributesKey("WEAK_WARNING_ATTRIBUTES"))
    @JvmField val INFORMATION: HighlightInfoType = HighlightInfoTypeImpl(HighlightSeverity.INFORMATION, createTextAttributesKey("INFO_ATTRIBUTES"))
    @JvmField val GENERIC_WARNINGS_OR_ERRORS_FROM_SERVER: HighlightInfoType =
      HighlightInfoTypeImpl(HighlightSeverity.GENERIC_SERVER_ERROR_OR_WARNING, createTextAttributesKey("GENERIC_SERVER_ERROR_OR_WARNING"))
    @JvmField val WRONG_REF: HighlightInfoType = HighlightInfoTypeImpl(HighlightSeverity.ERROR, createTextAttributesKey("WRONG_REFERENCES_ATTRIBUTES"))
    @JvmField val UNUSED_SYMBOL: HighlightInfoType = HighlightInfoTypeImpl(HighlightSeverity.WARNING, createTextAttributesKey("NOT_USED_ELEMENT_ATTRIBUTES"))
    @JvmField val DEPRECATED: HighlightInfoType = HighlightInfoTypeImpl(HighlightSeverity.WARNING, createTextAttributesKey("DEPRECATED_ATTRIBUTES"))
  }
}

/** The highlight type of each severity. */
class SeverityRegistrar {
  fun getHighlightInfoTypeBySeverity(severity: HighlightSeverity): HighlightInfoType = when (severity) {
    HighlightSeverity.ERROR -> HighlightInfoType.ERROR
    HighlightSeverity.WARNING -> HighlightInfoType.WARNING
    HighlightSeverity.WEAK_WARNING -> HighlightInfoType.WEAK_WARNING
    HighlightSeverity.INFORMATION -> HighlightInfoType.INFORMATION
    else -> HighlightInfoType.GENERIC_WARNINGS_OR_ERRORS_FROM_SERVER
  }

  companion object {
    private val instance = SeverityRegistrar()

    /**
     * The project is ignored and one registrar serves every project, unlike the platform's, which
     * can differ by project.
     */
    @JvmStatic
    fun getSeverityRegistrar(project: com.intellij.openapi.project.Project?): SeverityRegistrar = instance
  }
}
