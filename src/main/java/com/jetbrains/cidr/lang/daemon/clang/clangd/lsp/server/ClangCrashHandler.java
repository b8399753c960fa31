package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps count of clangd's crashes. A file whose parse was under way when the server crashed three times is banned:
 * it is not sent to clangd again. Each crash is reported, with the files open in clangd, except those of the session
 * that a crash report itself starts.
 */
public final class ClangCrashHandler {
  private static final Logger LOG = Logger.getInstance(ClangCrashHandler.class);
  private static final int CRASHES_TO_BAN = 3;

  /** The descriptor of the session that a crash report starts (see ClangReportUtils.withCrashLanguageService). */
  private static final String CRASH_REPORT_DESCRIPTOR = "crash";

  private final @NotNull ClangDaemonContext myContext;
  private final @NotNull ClangLocalWorkspace myLocalWorkspace;
  private final @NotNull Map<String, Integer> myCrashesByUrl = new ConcurrentHashMap<>();
  private volatile int myCrashes;

  public ClangCrashHandler(@NotNull ClangDaemonContext context) {
    myContext = context;
    myLocalWorkspace = context.getLocalWorkspace();
  }

  public void onServerFailure() {
    myCrashes++;
    // Each file whose parse this crash interrupted gets one more crash; at three crashes it is
    // banned.
    for (String url : myLocalWorkspace.getInterruptedUrls()) {
      myCrashesByUrl.merge(url, 1, Integer::sum);
    }
    String message = "clangd has crashed (" + myCrashes + " times in this session), files being parsed: " + myLocalWorkspace.getInterruptedUrls();
    LOG.warn(message);
    // Crashes of the crash-report session are logged but not reported, so a report never starts
    // another report.
    if (CRASH_REPORT_DESCRIPTOR.equals(myContext.getDescriptor())) return;
    ClangRemoteWorkspace remoteWorkspace = myContext.getRemoteWorkspace();
    // Only files that clangd had open go with the report.
    List<String> openedUrls = ContainerUtil.filter(remoteWorkspace.getRegisteredUrls(), remoteWorkspace::isOpenedRemotely);
    // The report is made on a pooled thread, not on the thread that saw the failure.
    ApplicationManager.getApplication().executeOnPooledThread(() -> myContext.getCrashReporter().report(myContext, message, openedUrls));
  }

  public void onServerStop() {
    LOG.info("clangd has stopped");
  }

  /** Whether parses are waiting for the server. */
  public boolean hasPendingInteractions() {
    return !myLocalWorkspace.getParsingUrls().isEmpty();
  }

  public boolean isBanned(@NotNull String url) {
    // A file that was never interrupted counts zero crashes. Example: a file interrupted in three
    // crashes gives 3 >= 3 and is banned.
    return myCrashesByUrl.getOrDefault(url, 0) >= CRASHES_TO_BAN;
  }
}
