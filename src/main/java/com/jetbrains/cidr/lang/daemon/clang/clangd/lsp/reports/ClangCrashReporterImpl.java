/*
 * Sends clangd crash messages to the IDE log. When file URLs are given and the crash-report
 * registry flag is on, it asks a crash language service to prepare preprocessed content for those
 * files and logs that content as attachments to an error. In every other case, or when preparing
 * the attachments fails, it logs only the message. sendReport is the single sink for both paths.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.registry.Registry;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangCrashReporterImpl implements ClangCrashReporter {
  private static final Logger LOG = Logger.getInstance(ClangCrashReporterImpl.class);

  @Override
  public void report(@NotNull ClangDaemonContext context, @NotNull String message, @Nullable List<String> fileUrls) {
    // A null or empty file list, or the registry flag being off, skips the costly preprocessing
    // path entirely.
    if (fileUrls == null || fileUrls.isEmpty() || !Registry.is("clion.clang.clangd.crash_reports")) {
      sendReport(message, null);
    }
    else {
      doAdvancedCrashReport(context, message, fileUrls);
    }
  }

  protected void sendReport(@NotNull String message,
                            @Nullable List<Attachment> attachments) {
    // Reports with attachments are always errors; plain messages become errors only in internal
    // mode and warnings otherwise.
    if (attachments != null) {
      LOG.error(message, attachments.toArray(Attachment.EMPTY_ARRAY));
    }
    else {
      if (ApplicationManager.getApplication().isInternal()) {
        LOG.error(message);
      }
      else {
        LOG.warn(message);
      }
    }
  }

  private void doAdvancedCrashReport(@NotNull ClangDaemonContext context,
                                     @NotNull String message,
                                     @NotNull List<String> fileUrls) {
    // A Ref is used because the lambda cannot assign a local variable; it records whether the
    // attachment path reached sendReport.
    Ref<Boolean> reportWasSent = Ref.create(false);
    ClangReportUtils.INSTANCE.withCrashLanguageService(context, crashService -> {
      long startTime = System.nanoTime();
      try {
        boolean obfuscate = !PluginManagerCore.isRunningFromSources() && !ApplicationManager.getApplication().isUnitTestMode();
        Map<String, String> file2Content = ClangReportUtils.INSTANCE.preparePreprocessedReport(crashService, fileUrls, obfuscate);
        ArrayList<Attachment> attachments = new ArrayList<>();
        for (Map.Entry<String, String> entry : file2Content.entrySet()) {
          attachments.add(new Attachment(entry.getKey(), entry.getValue()));
        }
        // The flag is set only after all attachments are built, so an IOException during
        // preparation leaves it false and triggers the plain fallback below.
        reportWasSent.set(true);
        sendReport(message, attachments);
      }
      catch (IOException ex) {
        LOG.warn("Error while making crash report: " + ex.getMessage(), ex);
      }
      finally {
        // Elapsed time is logged in finally, so it appears whether preparation succeeds or throws.
        long reportTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
        LOG.warn("Making crash report took " + reportTime + "ms");
      }
      return Unit.INSTANCE;
    });
    // Guarantees the crash message is still logged when no report with attachments was sent.
    if (!reportWasSent.get()) {
      sendReport(message, null);
    }
  }
}
