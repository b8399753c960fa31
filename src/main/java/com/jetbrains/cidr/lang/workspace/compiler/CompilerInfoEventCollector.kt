/*
 * Sends usage-statistics events about gathering compiler information. There is a bare failure
 * event and an event carrying a language/compiler pair. logLanguageCompilerPair maps both display
 * names onto fixed allow-lists and replaces anything unlisted with "other", so only listed values
 * reach the log.
 */
@file:JvmName("CompilerInfoEventCollectorKt")

package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId2
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.lang.OCLanguageKind

object CompilerInfoEventCollector : CounterUsagesCollector() {
  /**
   * Both events below register into this group, and getGroup hands it to the statistics framework.
   */
  private val GROUP = EventLogGroup(
    "cidr.compiler.info.cache", 3,
    "FUS",
    "Reports errors during compiler information collection"
  )
  @JvmField
  val COLLECT_FAILED: EventId = GROUP.registerEvent("collect.failed", "Indicates compiler info collection failure for project")

  /**
   * Each string field is restricted to the allow-lists below, and normalizeLanguage and
   * normalizeCompiler keep the logged values inside them.
   */
  private val LANGUAGE_COMPILER_COLLECTED: EventId2<String?, String?> = GROUP.registerEvent("language.compiler.collected",
                                                        EventFields.String("language", ALLOWED_LANGUAGES.toList()),
                                                        EventFields.String("compiler", ALLOWED_COMPILERS.toList()))

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  @JvmStatic
  fun logLanguageCompilerPair(project: Project, languageKind: OCLanguageKind, compilerKind: OCCompilerKind) {
    val language = normalizeLanguage(languageKind)
    val compiler = normalizeCompiler(compilerKind)

    LANGUAGE_COMPILER_COLLECTED.log(project, language, compiler)
  }

  private fun normalizeLanguage(languageKind: OCLanguageKind): String {
    val kind = languageKind.displayName
    // Matching is exact and case-sensitive. For example, "C++" passes through unchanged, while
    // "c++" becomes "other".
    return if (ALLOWED_LANGUAGES.contains(kind)) kind else OTHER
  }

  private fun normalizeCompiler(compilerKind: OCCompilerKind): String {
    val kind = compilerKind.displayName
    return if (ALLOWED_COMPILERS.contains(kind)) kind else OTHER
  }

}

internal const val OTHER = "other"
/**
 * OTHER is included in each set so the fallback value is itself an allowed value for the event
 * fields.
 */
internal val ALLOWED_LANGUAGES = hashSetOf(
  "C", "Objective-C", "C++", "Objective-C++", "CUDA",  OTHER
)
internal val ALLOWED_COMPILERS = hashSetOf(
  "GCC", "Clang", "AppleClang", "MSVC", "NVCC", "clang-cl", "IAR", "IAR(Limited C++)", OTHER
)
