package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangLocalWorkspace;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps count of clangd's crashes. A file whose parse was under way when the server crashed three times is banned:
 * it is not sent to clangd again.
 */
public final class ClangCrashHandler {
  private static final Logger LOG = Logger.getInstance(ClangCrashHandler.class);
  private static final int CRASHES_TO_BAN = 3;

  private final @NotNull ClangLocalWorkspace myLocalWorkspace;
  private final @NotNull Map<String, Integer> myCrashesByUrl = new ConcurrentHashMap<>();
  private volatile int myCrashes;

  public ClangCrashHandler(@NotNull ClangLocalWorkspace localWorkspace) {
    myLocalWorkspace = localWorkspace;
  }

  public void onServerFailure() {
    myCrashes++;
    for (String url : myLocalWorkspace.getInterruptedUrls()) {
      myCrashesByUrl.merge(url, 1, Integer::sum);
    }
    LOG.warn("clangd has crashed (" + myCrashes + " times in this session), files being parsed: " + myLocalWorkspace.getInterruptedUrls());
  }

  public void onServerStop() {
    LOG.info("clangd has stopped");
  }

  /** Whether parses are waiting for the server. */
  public boolean hasPendingInteractions() {
    return !myLocalWorkspace.getParsingUrls().isEmpty();
  }

  public boolean isBanned(@NotNull String url) {
    return myCrashesByUrl.getOrDefault(url, 0) >= CRASHES_TO_BAN;
  }
}
