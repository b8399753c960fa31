// Stand-in for the IntelliJ Platform's ProblemDescriptorUtil: the highlight type of a problem, from how it is to be
// highlighted and its severity.
package com.intellij.codeInspection

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.HighlightInfoType.HighlightInfoTypeImpl
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar
import com.intellij.lang.annotation.HighlightSeverity

object ProblemDescriptorUtil {
  @JvmStatic
  fun getHighlightInfoType(type: ProblemHighlightType, severity: HighlightSeverity, registrar: SeverityRegistrar): HighlightInfoType =
    when (type) {
      ProblemHighlightType.GENERIC_ERROR_OR_WARNING -> registrar.getHighlightInfoTypeBySeverity(severity)
      ProblemHighlightType.GENERIC_ERROR -> HighlightInfoType.ERROR
      ProblemHighlightType.WARNING -> HighlightInfoType.WARNING
      ProblemHighlightType.WEAK_WARNING -> HighlightInfoType.WEAK_WARNING
      ProblemHighlightType.INFORMATION -> HighlightInfoType.INFORMATION
      ProblemHighlightType.LIKE_UNKNOWN_SYMBOL ->
        if (severity == HighlightSeverity.ERROR) HighlightInfoType.WRONG_REF else registrar.getHighlightInfoTypeBySeverity(severity)
      ProblemHighlightType.LIKE_UNUSED_SYMBOL -> HighlightInfoTypeImpl(severity, HighlightInfoType.UNUSED_SYMBOL.getAttributesKey())
      ProblemHighlightType.LIKE_DEPRECATED -> HighlightInfoTypeImpl(severity, HighlightInfoType.DEPRECATED.getAttributesKey())
    }
}
