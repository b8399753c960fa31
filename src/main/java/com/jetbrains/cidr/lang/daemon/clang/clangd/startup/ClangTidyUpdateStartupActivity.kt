/*
 * On project startup, runs the bundled clang-tidy binary in the background to read its version and
 * full check list, and compares them with the version and checks stored in ClangTidySettings by
 * the previous run. If new checks have appeared, it posts a notification whose action opens a
 * dialog for reviewing them. execute reads the version, then the checks, decides on the
 * notification, and only then overwrites the stored values, so the comparison always uses the
 * earlier run's data. If either process call fails, nothing is stored.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.startup

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Version
import com.intellij.openapi.util.text.StringUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.util.VersionUtil
import com.intellij.util.application
import com.jetbrains.cidr.lang.daemon.ClangdBundle
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyInspectionDescriptionProvider
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidySettings
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil
import com.jetbrains.cidr.lang.daemon.clang.tidy.InspectionChecksDialog
import kotlin.time.Duration.Companion.seconds

/**
 * Activity responsible for getting actual Clang-Tidy version and checks by invoking the binary.
 * If the version has not gone down and there are new checks, show a notification with the list of new checks.
 * If there is a new version but there are no new checks - does nothing.
 */
class ClangTidyUpdateStartupActivity: ProjectActivity {
    /**
     * Limit applied to each of the two clang-tidy process runs, converted to whole milliseconds
     * for runProcessWithProgressIndicator.
     */
    private val TIMEOUT = 30.seconds

    override suspend fun execute(project: Project) {
        // No process is spawned in unit-test mode or when the builtin binary file is absent.
        if (application.isUnitTestMode || !CommonClangTidyUtil.getBuiltinClangTidyPath().exists()) {
            return
        }

        withBackgroundProgress(project, ClangdBundle.message("clang.tidy.check.for.update.task")) {
            val clangTidySettings = ClangTidySettings.getInstance()
            val actualClangTidyVersion = getActualClangTidyVersion() ?: return@withBackgroundProgress
            // When no version was stored, an empty string is parsed, and showNotificationOnUpdate
            // treats a null result as having no baseline.
            val lastOfferedClangTidyVersionForUpdate = VersionUtil.parseVersion(
                clangTidySettings.previousClangTidyVersion ?: "",
                CommonClangTidyUtil.CLANG_TIDY_VERSION_PATTERN
            )
            val (actualChecks, availableMisraChecks) = getActualClangTidyChecks() ?: return@withBackgroundProgress
            val lastOfferedChecksForUpdate = clangTidySettings.previousClangTidyChecks

            showNotificationOnUpdate(
                actualClangTidyVersion,
                lastOfferedClangTidyVersionForUpdate,
                actualChecks,
                lastOfferedChecksForUpdate,
                project
            )

            // The settings are written only after the comparison, so the next start compares
            // against this run; on a first run these values become the baseline without any
            // notification.
            clangTidySettings.previousClangTidyVersion = actualClangTidyVersion.toString()
            clangTidySettings.previousClangTidyChecks = actualChecks
            clangTidySettings.availableMisraChecks = availableMisraChecks
        }
    }

    private fun showNotificationOnUpdate(
        actualClangTidyVersion: Version,
        lastOfferedClangTidyVersionForUpdate: Version?,
        actualChecks: Set<String>,
        lastOfferedChecksForUpdate: Set<String>?,
        project: Project
    ) {
        // With no stored version or checks, this is a first run, so it only records a baseline.
        if (lastOfferedClangTidyVersionForUpdate == null || lastOfferedChecksForUpdate == null) {
            return
        }

        // A downgrade shows nothing, but the same version passes, so a changed check list with an
        // unchanged version can still notify.
        if (!isVersionUpdated(actualClangTidyVersion, lastOfferedClangTidyVersionForUpdate)) {
            return
        }

        // Set difference of current minus stored checks, so removed checks are ignored; for
        // example, actual {a, b, c} with stored {a, b} gives {c}.
        val newChecks = actualChecks.toMutableSet()
            .also { it.removeAll(lastOfferedChecksForUpdate) }

        if (newChecks.isEmpty()) {
            return
        }

        // Skips the notification when the project has no clang-tidy inspection to configure in the
        // dialog.
        CommonClangTidyUtil.getClangTidyInspection(null, project) ?: return

        NotificationGroupManager.getInstance().getNotificationGroup("Clang-Tidy Updated")
            .createNotification(
                ClangdBundle.message("clang.tidy.update.notification.title"),
                getNotificationMessage(newChecks),
                NotificationType.INFORMATION
            )
            .addAction(object: DumbAwareAction(ClangdBundle.message("clang.tidy.update.review.new.checks.link")) {
                // Uses the newChecks set computed when the notification was built, not the
                // settings at click time.
                override fun actionPerformed(e: AnActionEvent) {
                    showInspectionChecksDialog(newChecks, project)
                }
            })
            .notify(project)

    }

    private fun showInspectionChecksDialog(
        newChecks: Set<String>,
        project: Project
    ) {
        // Looked up again at click time rather than captured from the check made before notifying.
        val inspection = CommonClangTidyUtil.getClangTidyInspection(null, project)
        ClangScanLog.LOG.assertTrue(inspection != null)

        InspectionChecksDialog(
            newChecks,
            inspection!!.clangTidyChecks,
            ClangdBundle.message("clang.tidy.update.new.checks.dialog.title"),
            inspection,
            ClangTidyInspectionDescriptionProvider(),
            project
        ).showAndGet()
    }

    private fun getNotificationMessage(newChecks: Set<String>): String {
        // Selector passed to the bundle message: 1 for exactly one check, 2 for any other count,
        // so 3 new checks gives the arguments (3, 2).
        val howManyChecks = if (newChecks.size == 1) 1 else 2
        return ClangdBundle.message("clang.tidy.update.notification.message", newChecks.size, howManyChecks)
    }

    private fun isVersionUpdated(actualClangTidyVersion: Version, lastOfferedClangTidyVersionForUpdate: Version): Boolean {
        // True when the stored version is older than or equal to the actual one, for example
        // 17.0.1 stored and 18.1.0 actual.
        return lastOfferedClangTidyVersionForUpdate.compareTo(actualClangTidyVersion) <= 0
    }

    private suspend fun getActualClangTidyVersion(): Version? {
        try {
            val commandLine = GeneralCommandLine(CommonClangTidyUtil.getBuiltinClangTidyPath().path, "--version")
            val handler = CapturingProcessHandler(commandLine)
            val output = coroutineToIndicator { indicator: ProgressIndicator ->
                handler.runProcessWithProgressIndicator(indicator, TIMEOUT.inWholeMilliseconds.toInt())
            }
            // Trimmed stdout is matched against CLANG_TIDY_VERSION_PATTERN; any exception is
            // logged and turned into null, which makes execute stop without storing anything.
            return VersionUtil.parseVersion(output.stdout.trim(), CommonClangTidyUtil.CLANG_TIDY_VERSION_PATTERN)
        }
        catch (e: Exception) {
            ClangScanLog.LOG.warn("Cannot get Clang-Tidy version", e)
            return null
        }
    }

    /**
     * Returns all regular checks and, separately, the MISRA checks; other "clion-" checks are skipped.
     */
    private suspend fun getActualClangTidyChecks(): Pair<Set<String>, Set<String>>? {
        try {
            // --checks=* enables every check so that --list-checks prints all of them rather than
            // only the default set.
            val commandLine = GeneralCommandLine(CommonClangTidyUtil.getBuiltinClangTidyPath().path, "--checks=*", "--list-checks")
            val handler = CapturingProcessHandler(commandLine)
            val output = coroutineToIndicator { indicator: ProgressIndicator ->
                handler.runProcessWithProgressIndicator(indicator, TIMEOUT.inWholeMilliseconds.toInt())
            }
            // Blank lines and the "Enabled checks:" header are dropped, and prefix tests ignore
            // case. LinkedHashSet keeps the order in which clang-tidy printed the checks.
            val outputLines = StringUtil.splitByLines(output.stdout)
            val checks = LinkedHashSet<String>()
            val misraChecks = LinkedHashSet<String>()
            for (line in outputLines) {
                val trimmedLine = line.trim()
                if (trimmedLine.isBlank()) continue
                // Lines starting with "clion-" never become regular checks; only "clion-misra-"
                // ones are kept, and they go to the MISRA set.
                if (trimmedLine.startsWith("clion-", true)) {
                    if (trimmedLine.startsWith("clion-misra-", true)) {
                        misraChecks.add(trimmedLine)
                    }
                }
                else if (!trimmedLine.startsWith("Enabled checks:", true)) {
                    checks.add(trimmedLine)
                }
            }
            return Pair(checks, misraChecks)
        }
        catch (e: Exception) {
            // Returning null makes execute stop before any setting is overwritten.
            ClangScanLog.LOG.warn("Cannot get Clang-Tidy checks", e)
            return null
        }
    }
}
