// Stand-in for the IntelliJ Platform's ProblemGroup (HighlightSeverity is in ExternalAnnotator.kt).
package com.intellij.lang.annotation

/** What a highlight's problem belongs to; its name keys the suppress actions. */
interface ProblemGroup {
  fun getProblemName(): String?
}
