/*
 * Defines the native debugger's usage-statistics event group and the log methods the debugger
 * calls to record feature use, timings and aggregated counts. All fields and events are registered
 * on GROUP once, when the object is initialized. Each log method maps its arguments onto the
 * matching fields and calls log on one event. Most events that concern a debugger backend share
 * DRIVER_NAME, a string field with a fixed list of allowed values. Stepping is recorded as a
 * paired activity: the result of startSteppingActivity must be kept and later passed to
 * finishSteppingActivity.
 */
package com.jetbrains.cidr.execution.debugger

import com.intellij.internal.statistic.StructuredIdeActivity
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import com.jetbrains.cidr.execution.debugger.memory.CidrMemoryData
import kotlin.jvm.JvmStatic

/**
 * A counter collector: events are logged from code paths as they happen rather than gathered from
 * a periodic state snapshot, and getGroup exposes the single group they belong to.
 */
object CidrDebuggerUsagesCollector : CounterUsagesCollector() {
  /**
   * Every event and activity below is registered on this group, so they all share its id and
   * version.
   */
  private val GROUP = EventLogGroup("cidr.debugger", 25)

  private val CUDA_DETECTED = GROUP.registerEvent("cuda.gdb.detected")

  /**
   * The column count arrives unchanged from logHexdumpColumnsChanged.
   */
  private val HEXDUMP_COLUMNS_CHANGED = GROUP.registerEvent("hexdump.columns.changed",
                                                            EventFields.Int("columns_count"))

  /**
   * A class field: logGotoAddressUsed passes the runtime class of the data provider, so the event
   * records which provider implementation was used, not any data it holds.
   */
  private val GO_TO_ADDRESS = GROUP.registerEvent("go.to.address", EventFields.Class("data_provider"))

  /**
   * Filled only by logProcessArchitecture, which reduces the raw architecture string to one of the
   * four Arch constants it uses.
   */
  private val PROCESS_ARCH = GROUP.registerEvent("process.architecture.detected",
                                                 EventFields.Enum<Arch>("arch"))

  private val EXECUTION_POINT_WAS_MOVED_BY_DRAG_AND_DROP = GROUP.registerEvent("execution.point.was.moved.by.drag.and.drop")

  /**
   * Shared by most driver-related events below; the list holds the driver names this field
   * declares as allowed values, so callers should pass one of these exact strings.
   */
  private val DRIVER_NAME = EventFields.String("driver", listOf("GDB", "LLDB", "Swift LLDB", "Rust LLDB", "DAP"))
  /**
   * Two separate durations: the time spent filtering local variables and the total time for
   * computing a frame's variables.
   */
  private val FRAME_VARIABLES_COMPUTED = GROUP.registerEvent("frame.variables.computed",
                                                             DRIVER_NAME,
                                                             EventFields.Long("filter_local_vars_duration_ms"),
                                                             EventFields.Long("total_duration_ms"))

  /**
   * These timing events pair the driver name with the standard millisecond duration field; the
   * program events receive a delay that callers pass through unchanged.
   */
  private val DEBUG_SESSION_INITIALIZED = GROUP.registerEvent("debug.session.initialized",
                                                              DRIVER_NAME,
                                                              EventFields.DurationMs)
  private val PROGRAM_FIRST_MODULE_LOADED = GROUP.registerEvent("program.first.module.loaded",
                                                                DRIVER_NAME,
                                                                EventFields.DurationMs)
  private val PROGRAM_EXECUTION_STARTED = GROUP.registerEvent("program.execution.started",
                                                              DRIVER_NAME,
                                                              EventFields.DurationMs)
  /**
   * The two cancellation events carry only the driver name, so they count occurrences without
   * timing.
   */
  private val CHILDREN_LOADING_CANCELLED = GROUP.registerEvent("children.loading.cancelled",
                                                               DRIVER_NAME)
  private val COMPUTE_VALUE_PRESENTATION_CANCELLED = GROUP.registerEvent("compute.value.presentation.cancelled",
                                                                         DRIVER_NAME)
  /**
   * Both slowest events log the duration the caller reports as the slowest value presentation or
   * children load.
   */
  private val SLOWEST_VALUE_PRESENTATION_COMPUTED = GROUP.registerEvent("slowest.value.presentation.computed",
                                                                        DRIVER_NAME,
                                                                        EventFields.DurationMs)
  private val SLOWEST_CHILDREN_LOADED = GROUP.registerEvent("slowest.children.loaded",
                                                            DRIVER_NAME,
                                                            EventFields.DurationMs)

  /**
   * The indexing events are not tagged with a driver; cancelled and completed each carry the
   * elapsed time.
   */
  private val GDB_INDEXING_USED = GROUP.registerEvent("gdb.indexing.used")
  private val GDB_INDEXING_CANCELLED = GROUP.registerEvent("gdb.indexing.cancelled", EventFields.DurationMs)
  private val GDB_INDEXING_COMPLETED = GROUP.registerEvent("gdb.indexing.completed", EventFields.DurationMs)

  /**
   * A rounded integer field, so the file count is reported in a coarsened form, while the size
   * fields below are plain integers in megabytes.
   */
  private val PROCESSED_FILE_COUNT = EventFields.RoundedInt("processed_file_count")
  private val PROCESSED_LARGEST_FILE_SIZE = EventFields.Int("largest_processed_file_size_mb")
  private val PROCESSED_TOTAL_FILE_SIZE = EventFields.Int("total_processed_file_size_mb")
  private val INDEXED_FILE_COUNT = EventFields.RoundedInt("indexed_file_count")
  private val INDEXED_LARGEST_FILE_SIZE = EventFields.Int("largest_indexed_file_size_mb")
  private val INDEXED_TOTAL_FILE_SIZE = EventFields.Int("total_indexed_file_size_mb")
  /**
   * A vararg event takes its values as field-with-value pairs, so the pair order at the call site
   * does not have to match this list; logGdbIndexingFileStat supplies all six.
   */
  private val GDB_INDEXING_FILES_PROCESSED = GROUP.registerVarargEvent("gdb.indexing.files.processed",
                                                                       PROCESSED_FILE_COUNT,
                                                                       PROCESSED_LARGEST_FILE_SIZE,
                                                                       PROCESSED_TOTAL_FILE_SIZE,
                                                                       INDEXED_FILE_COUNT,
                                                                       INDEXED_LARGEST_FILE_SIZE,
                                                                       INDEXED_TOTAL_FILE_SIZE)

  /**
   * The enum field reported in the stepping activity's finish event.
   */
  private val STEPPING_KIND = EventFields.Enum<CidrSteppingStatisticKind>("kind")

  /**
   * An activity records a start event and a finish event linked to each other, and the finish
   * event carries the driver name and stepping kind given in finishSteppingActivity.
   */
  private val STEPPING_ACTIVITY = GROUP.registerIdeActivity(
    activityName = "stepping",
    finishEventAdditionalFields = arrayOf(DRIVER_NAME, STEPPING_KIND),
  )

  /**
   * Receives the string built in logGdbVersion, either major.minor or the placeholder 0 when the
   * version is unknown.
   */
  private val GDB_VERSION = GROUP.registerEvent("gdb.version", EventFields.Version)

  /**
   * One timestamp in milliseconds per reported module, as passed to logProgramModulesLoaded.
   */
  private val MODULES_LOADED_TIMESTAMPS = EventFields.LongList(
    "timestamps_of_loaded_modules",
    description = "Array of timestamps, one for each module"
  )
  /**
   * The module count is logged as its own value, apart from the timestamp list.
   */
  private val MODULES_LOADED_NUMBER = EventFields.Int(
    "number_of_loaded_modules",
    description = "Note, that each module is often reported twice (.dll and .pdb?)"
  )

  /**
   * Logged with the driver name, the timestamp list and the module count, in this positional
   * order.
   */
  private val PROGRAM_MODULES_LOADED = GROUP.registerEvent(
    "program.modules.loaded",
    DRIVER_NAME, MODULES_LOADED_TIMESTAMPS, MODULES_LOADED_NUMBER
  )

  /**
   * The three Qt flags below separate support by the debug process from the two settings the user
   * controls.
   */
  private val QT_RENDERERS_SUPPORTED = EventFields.Boolean(
    "qt_renderers_supported",
    description = "True when debug process supports Qt renderers"
  )

  private val QT_RENDERERS_ENABLED = EventFields.Boolean(
    "qt_renderers_enabled",
    description = "True when Qt renderers are enabled in settings"
  )

  private val QT_RENDERERS_PATH_CONFIGURED = EventFields.Boolean(
    "qt_renderers_path_configured",
    description = "True when Qt renderers path is configured in settings"
  )

  /**
   * Logged together with the project through logQtLibraryDetected.
   */
  private val QT_LIBRARY_DETECTED = GROUP.registerVarargEvent("qt.library.detected",
                                                              DRIVER_NAME, QT_RENDERERS_SUPPORTED, QT_RENDERERS_ENABLED, QT_RENDERERS_PATH_CONFIGURED)

  private val IMAGE_VIEWER_OPENED = GROUP.registerEvent("image.viewer.opened")

  //Step filters related stat
  //-------------------------------------
  private val STEP_FILTERS_COUNT = EventFields.Int(
    "step_filters_count",
    description = "Number of loaded step filters"
  )
  /**
   * Loading time is in milliseconds, while the four timing fields below are in microseconds.
   */
  private val STEP_FILTERS_LOADING_TIME_MS = EventFields.Long(
    "step_filters_loading_time_ms",
    description = "The amount of time it took to load step filter rules from files and settings and compile regular expressions"
  )
  /**
   * The reported field name is ignored_steps_count, which differs from the constant's name.
   */
  private val SKIPPED_STEPS_COUNT = EventFields.Int(
    "ignored_steps_count",
    description = "Number of step into operations which were 'skipped' thanks to step filters"
  )
  /**
   * The intercepted timings measure checks that allowed or denied a suspend; the
   * checked-and-not-skipped pair below covers the case where every rule was evaluated and the
   * suspend was still allowed.
   */
  private val SUSPEND_INTERCEPTED_MAX_TIME_US = EventFields.Long(
    "suspend_intercepted_max_time_us",
    description = "Max time (in us) which step filters logic took to check whether suspend is allowed in a specific location"
  )
  private val SUSPEND_INTERCEPTED_AVG_TIME_US = EventFields.Long(
    "suspend_intercepted_avg_time_us",
    description = "Average time (in us) which step filters logic took to check whether suspend is allowed in a specific location"
  )
  private val CHECKED_AND_NOT_SKIPPED_MAX_TIME_US = EventFields.Long(
    "checked_and_not_skipped_max_time_us",
    description = "Max time (in us) which step filters logic took to check all rules (regexes) and then to allow suspend. Slowest path"
  )
  private val CHECKED_AND_NOT_SKIPPED_AVG_TIME_US = EventFields.Long(
    "checked_and_not_skipped_avg_time_us",
    description = "Average time (in us) which step filters logic took to check all rules (regexes) and then to allow suspend. Slowest path"
  )
  /**
   * One aggregated event per report; logStepFiltersInfoAggregated fills every field and attaches
   * the project.
   */
  private val STEP_FILTERS_INFO_AGGREGATED = GROUP.registerVarargEvent(
    "step.filters.info.aggregated",
    DRIVER_NAME,
    STEP_FILTERS_COUNT,
    STEP_FILTERS_LOADING_TIME_MS,
    SKIPPED_STEPS_COUNT,
    SUSPEND_INTERCEPTED_MAX_TIME_US,
    SUSPEND_INTERCEPTED_AVG_TIME_US,
    CHECKED_AND_NOT_SKIPPED_MAX_TIME_US,
    CHECKED_AND_NOT_SKIPPED_AVG_TIME_US
  )
  //-------------------------------------


  // Breakpoints related stat
  //-------------------------------------
  private val BREAKPOINT_KIND = EventFields.Enum<CidrBreakpointStatisticKind>(
    "kind",
    "The kind of breakpoint"
  )
  /**
   * Like all breakpoint counts below, this is per breakpoint kind, because the aggregated event
   * carries BREAKPOINT_KIND beside the counts.
   */
  private val BREAKPOINTS_TOTAL = EventFields.Int(
    "total",
    description = "Total number of breakpoints registered during the debug session"
  )
  /**
   * The remaining counts are subsets of total and may overlap, since one breakpoint can have
   * several of these options.
   */
  private val BREAKPOINTS_NON_SUSPENDING = EventFields.Int(
    "non_suspending",
    description = "Number of breakpoints configured to not suspend execution"
  )
  private val BREAKPOINTS_WITH_LOG_MESSAGE = EventFields.Int(
    "with_log_message",
    description = "Number of breakpoints configured to log a message when hit"
  )
  private val BREAKPOINTS_WITH_LOG_STACK = EventFields.Int(
    "with_log_stack",
    description = "Number of breakpoints configured to log the call stack when hit"
  )
  private val BREAKPOINTS_WITH_LOG_EXPRESSION = EventFields.Int(
    "with_log_expression",
    description = "Number of breakpoints configured to evaluate and log an expression when hit"
  )
  private val BREAKPOINTS_WITH_CONDITION = EventFields.Int(
    "with_condition",
    description = "Number of breakpoints with a condition expression set"
  )
  private val BREAKPOINTS_WITH_HIT_COUNT = EventFields.Int(
    "with_hit_count",
    description = "Number of breakpoints configured to use a hit count"
  )
  /**
   * No project is attached, so logBreakpointAggregatedStats logs it with only the listed fields.
   */
  private val BREAKPOINTS_AGGREGATED = GROUP.registerVarargEvent(
    "breakpoints.aggregated",
    DRIVER_NAME,
    BREAKPOINT_KIND,
    BREAKPOINTS_TOTAL,
    BREAKPOINTS_NON_SUSPENDING,
    BREAKPOINTS_WITH_LOG_MESSAGE,
    BREAKPOINTS_WITH_LOG_STACK,
    BREAKPOINTS_WITH_LOG_EXPRESSION,
    BREAKPOINTS_WITH_CONDITION,
    BREAKPOINTS_WITH_HIT_COUNT,
  )
  //-------------------------------------


  // Suppressions related stat
  //-------------------------------------
  private val SUPPRESSION_KIND = EventFields.Enum<CidrSuppressionStatisticKind>(
    "kind",
    "The kind of suppression"
  )
  /**
   * Reuses the field name total, but in a separate event, so it does not conflict with
   * BREAKPOINTS_TOTAL.
   */
  private val SUPPRESSIONS_TOTAL = EventFields.Int(
    "total",
    description = "Total number of suppressions registered during the debug session"
  )
  /**
   * Logged by logSuppressionAggregatedStats once per suppression kind, with the driver name.
   */
  private val SUPPRESSIONS_AGGREGATED = GROUP.registerVarargEvent(
    "suppressions.aggregated",
    DRIVER_NAME,
    SUPPRESSION_KIND,
    SUPPRESSIONS_TOTAL
  )
  //-------------------------------------

  override fun getGroup() = GROUP

  /**
   * Attaches the project so the event is tied to it.
   */
  fun logCudaDetected(project: Project) {
    CUDA_DETECTED.log(project)
  }

  /**
   * The project may be null, in which case the event is logged without project context.
   */
  fun logHexdumpColumnsChanged(project: Project?, columnsCount: Int) {
    HEXDUMP_COLUMNS_CHANGED.log(project, columnsCount)
  }

  /**
   * Only the class object of the provider is logged, never its contents.
   */
  fun logGotoAddressUsed(dataProvider: CidrMemoryData.DataProvider<*>) {
    GO_TO_ADDRESS.log(dataProvider.javaClass)
  }

  /**
   * Maps a raw architecture string to a coarse bucket. The checks are case-sensitive and run in
   * order: null gives ERROR, aarch64 or arm64 gives ARM, x86_64 gives X86, riscv64 gives OTHER. A
   * string holding both arm and x86 becomes ARM, because ARM is tested first.
   */
  fun logProcessArchitecture(archStr: String?) {
    val arch = when {
      archStr == null -> Arch.ERROR
      archStr.contains("aarch") || archStr.contains("arm") -> Arch.ARM
      archStr.contains("x86") -> Arch.X86
      else -> Arch.OTHER
    }
    PROCESS_ARCH.log(arch)
  }

  /**
   * JvmStatic lets Java callers use this as a static method; methods without it need the object
   * instance from Java.
   */
  @JvmStatic
  fun logExecutionPointWasMovedByDragAndDrop() {
    EXECUTION_POINT_WAS_MOVED_BY_DRAG_AND_DROP.log()
  }

  /**
   * Arguments go in the positional order the event registered: driver, filter duration, then total
   * duration.
   */
  fun logFrameVariablesComputed(driverName: String,
                                filterLocalVarsDurationMs: Long, totalDurationMs: Long) {
    FRAME_VARIABLES_COMPUTED.log(driverName, filterLocalVarsDurationMs, totalDurationMs)
  }

  @JvmStatic
  fun logDebugSessionInitialized(driverName: String, durationMs: Long) {
    DEBUG_SESSION_INITIALIZED.log(driverName, durationMs)
  }

  @JvmStatic
  fun logProgramFirstModuleLoaded(driverName: String, delayMs: Long) {
    // The delay is stored in the standard duration field.
    PROGRAM_FIRST_MODULE_LOADED.log(driverName, delayMs)
  }

  @JvmStatic
  fun logProgramModulesLoaded(driverName: String, moduleLoadedTimestampsMs: List<Long>, numberOfModules: Int) {
    // The list and the count are passed separately, so they need not agree.
    PROGRAM_MODULES_LOADED.log(driverName, moduleLoadedTimestampsMs, numberOfModules)
  }

  @JvmStatic
  fun logProgramExecutionStarted(driverName: String, delayMs: Long) {
    // Like the first-module event, the caller's delay fills the standard duration field.
    PROGRAM_EXECUTION_STARTED.log(driverName, delayMs)
  }

  @JvmStatic
  fun logChildrenLoadingCancelled(driverName: String) {
    // Counts one cancellation for the given driver.
    CHILDREN_LOADING_CANCELLED.log(driverName)
  }

  @JvmStatic
  fun logComputeValuePresentationCancelled(driverName: String) {
    COMPUTE_VALUE_PRESENTATION_CANCELLED.log(driverName)
  }

  @JvmStatic
  fun logSlowestValuePresentationComputed(driverName: String, durationMs: Long) {
    // Only the slowest duration the caller found is reported.
    SLOWEST_VALUE_PRESENTATION_COMPUTED.log(driverName, durationMs)
  }

  @JvmStatic
  fun logSlowestChildrenLoaded(driverName: String, durationMs: Long) {
    SLOWEST_CHILDREN_LOADED.log(driverName, durationMs)
  }

  /**
   * Marks that indexing was used, with no payload.
   */
  fun logGdbIndexingUsed() {
    GDB_INDEXING_USED.log()
  }

  /**
   * Cancelled and completed share the same shape and differ only in which event receives the
   * duration.
   */
  fun logGdbIndexingCancelled(durationMs: Long) {
    GDB_INDEXING_CANCELLED.log(durationMs)
  }

  fun logGdbIndexingCompleted(durationMs: Long) {
    GDB_INDEXING_COMPLETED.log(durationMs)
  }

  /**
   * Each argument is paired with its field by name, so all six values are always reported
   * together.
   */
  fun logGdbIndexingFileStat(processedFileCount: Int,
                             processedLargestSizeMb: Int,
                             processedTotalSizeMb: Int,
                             indexedFileCount: Int,
                             indexedLargestSizeMb: Int,
                             indexedTotalSizeMb: Int) {
    GDB_INDEXING_FILES_PROCESSED.log(PROCESSED_FILE_COUNT with processedFileCount,
                                     PROCESSED_LARGEST_FILE_SIZE with processedLargestSizeMb,
                                     PROCESSED_TOTAL_FILE_SIZE with processedTotalSizeMb,
                                     INDEXED_FILE_COUNT with indexedFileCount,
                                     INDEXED_LARGEST_FILE_SIZE with indexedLargestSizeMb,
                                     INDEXED_TOTAL_FILE_SIZE with indexedTotalSizeMb)
  }

  /**
   * Returns null when the project is already disposed, so callers must check for null and only
   * finish an activity they actually started.
   */
  @JvmStatic
  fun startSteppingActivity(project: Project): StructuredIdeActivity? {
    if (project.isDisposed) return null
    return STEPPING_ACTIVITY.started(project)
  }

  /**
   * The finished lambda supplies the extra fields registered as finishEventAdditionalFields, so
   * only the driver name and kind are added here.
   */
  @JvmStatic
  fun finishSteppingActivity(activity: StructuredIdeActivity, driverName: String, kind: CidrSteppingStatisticKind) {
    activity.finished {
      listOf(
        DRIVER_NAME with driverName,
        STEPPING_KIND with kind
      )
    }
  }

  @JvmStatic
  fun logGdbVersion(gdbVersion: Version?) {
    // Keeps only major and minor, so a version with parts 12, 1 and 3 is logged as 12.1, and a
    // null version is logged as 0.
    val version = if (gdbVersion != null) "${gdbVersion.major}.${gdbVersion.minor}" else "0"
    GDB_VERSION.log(version)
  }

  @JvmStatic
  fun logQtLibraryDetected(project: Project, driverName: String,
                           qtRenderersSupported: Boolean,
                           qtRenderersEnabled: Boolean,
                           qtRenderersPathConfigured: Boolean) {
    // Project-scoped vararg log: the project comes first, then the four field pairs.
    QT_LIBRARY_DETECTED.log(project,
                            DRIVER_NAME with driverName,
                            QT_RENDERERS_SUPPORTED with qtRenderersSupported,
                            QT_RENDERERS_ENABLED with qtRenderersEnabled,
                            QT_RENDERERS_PATH_CONFIGURED with qtRenderersPathConfigured
    )
  }

  /**
   * Logs a plain occurrence for the project.
   */
  fun logImageViewerOpened(project: Project) {
    IMAGE_VIEWER_OPENED.log(project)
  }

  @JvmStatic
  fun logStepFiltersInfoAggregated(
    project: Project,
    driverName: String,
    // loading and startup
    stepFiltersNumber: Int,
    stepFiltersLoadingTimeMs: Long,

    // skipping
    skippedStepsNumber: Int,

    // performance
    suspendInterceptedMaxTimeUs: Long,
    suspendInterceptedAvgTimeUs: Long,
    checkedAndNotSkippedMaxTimeUs: Long,
    checkedAndNotSkippedAvgTimeUs: Long
  ) {
    // Maps each argument to its field; the microsecond values are passed on without converting
    // them to milliseconds.
    STEP_FILTERS_INFO_AGGREGATED.log(
      project,
      DRIVER_NAME with driverName,
      STEP_FILTERS_COUNT with stepFiltersNumber,
      STEP_FILTERS_LOADING_TIME_MS with stepFiltersLoadingTimeMs,
      SKIPPED_STEPS_COUNT with skippedStepsNumber,
      SUSPEND_INTERCEPTED_MAX_TIME_US with suspendInterceptedMaxTimeUs,
      SUSPEND_INTERCEPTED_AVG_TIME_US with suspendInterceptedAvgTimeUs,
      CHECKED_AND_NOT_SKIPPED_MAX_TIME_US with checkedAndNotSkippedMaxTimeUs,
      CHECKED_AND_NOT_SKIPPED_AVG_TIME_US with checkedAndNotSkippedAvgTimeUs,
    )
  }

  @JvmStatic
  fun logBreakpointAggregatedStats(
    driverName: String, breakpointKind: CidrBreakpointStatisticKind,
    total: Int,
    nonSuspending: Int, withLogMessage: Int, withLogStack: Int, withLogExpression: Int,
    withCondition: Int, withHitCount: Int,
  ) {
    // Logged without a project, so only the driver, kind and counts identify the report.
    BREAKPOINTS_AGGREGATED.log(
      DRIVER_NAME with driverName,
      BREAKPOINT_KIND with breakpointKind,
      BREAKPOINTS_TOTAL with total,
      BREAKPOINTS_NON_SUSPENDING with nonSuspending,
      BREAKPOINTS_WITH_LOG_MESSAGE with withLogMessage,
      BREAKPOINTS_WITH_LOG_STACK with withLogStack,
      BREAKPOINTS_WITH_LOG_EXPRESSION with withLogExpression,
      BREAKPOINTS_WITH_CONDITION with withCondition,
      BREAKPOINTS_WITH_HIT_COUNT with withHitCount,
    )
  }

  @JvmStatic
  fun logSuppressionAggregatedStats(driverName: String, suppressionKind: CidrSuppressionStatisticKind, total: Int) {
    // One event per call, carrying the driver, the suppression kind and its total.
    SUPPRESSIONS_AGGREGATED.log(
      DRIVER_NAME with driverName,
      SUPPRESSION_KIND with suppressionKind,
      SUPPRESSIONS_TOTAL with total
    )
  }
}
