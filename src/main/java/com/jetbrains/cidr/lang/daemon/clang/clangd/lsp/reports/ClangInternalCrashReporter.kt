/*
 * Writes clangd crash artifacts into the directory given at construction. report first tries
 * doAdvancedReport, which collects as-is contents for the non-null file URLs through the crash
 * language service and zips them together with the message. If there are no URLs or nothing was
 * collected, the message alone goes to a numbered text file. Both paths draw numbers from one
 * shared counter, and the message is then logged as an error.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports.ClangReportUtils.makeZipArchive
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports.ClangReportUtils.prepareAsIsReport
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports.ClangReportUtils.withCrashLanguageService
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class ClangInternalCrashReporter(private val myArtifactsPath: Path) : ClangCrashReporter {
    override fun report(context: ClangDaemonContext, message: String, fileUrls: List<String?>?) {
        LOG.warn("ClangInternalCrashReporter: reporting a crash for ${fileUrls?.size ?: 0} files")

        // Stays true for a null or empty list, so such calls go straight to the text file.
        var simpleReport = true
        if (fileUrls != null && !fileUrls.isEmpty()) {
            simpleReport = !doAdvancedReport(context, message, fileUrls)
        }

        // No files to attach or the zip report could not be made: write the message alone
        if (simpleReport) {
            // Example: after two earlier artifacts from this instance, this writes
            // clangd_crash_3.txt.
            val crashFile = myArtifactsPath.resolve("clangd_crash_${myCrashId.incrementAndGet()}.txt")
            FileUtil.writeToFile(crashFile.toFile(), message)
            LOG.warn("ClangInternalCrashReporter: fallback to a simple crash report: $crashFile was written")
        }
        LOG.error(message)
    }

    private fun doAdvancedReport(context: ClangDaemonContext, message: String, fileUrls: List<String?>): Boolean {
        // The lambda captures this holder to carry its outcome out; it stays false if the block
        // never runs or collects nothing.
        val reported = AtomicBoolean(false)
        withCrashLanguageService(context) { languageService: ClangLanguageService ->
            val file2Content: MutableMap<String, String> = prepareAsIsReport(languageService, fileUrls.filterNotNull()).toMutableMap()
            if (!file2Content.isEmpty()) {
                // Added only after the emptiness check, so a message with no collected files never
                // produces a zip.
                file2Content["crash_message.txt"] = message
                val zipReport = makeZipArchive(file2Content)
                val crashFile = myArtifactsPath.resolve("clangd_crash_" + myCrashId.incrementAndGet() + ".zip")
                FileUtil.writeToFile(crashFile.toFile(), zipReport)
                reported.set(true)
            }
        }
        return reported.get()
    }

    /**
     * Starts at 0 and is incremented before each use, so the first artifact is numbered 1.
     */
    private val myCrashId = AtomicInteger(0)

    companion object {
        private val LOG: Logger = Logger.getInstance(
            ClangInternalCrashReporter::class.java
        )
    }
}
