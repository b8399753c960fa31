package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The statistics of a clangd session: the preamble events clangd reports, and the parses sent per file.
 */
public final class ClangTelemetry {
  private static final Logger LOG = Logger.getInstance(ClangTelemetry.class);

  private final @NotNull ClangPreambleTelemetry myPreambleTelemetry = new ClangPreambleTelemetry();
  private final @NotNull GeneralTelemetry myGeneralTelemetry = new GeneralTelemetry();

  public @NotNull ClangPreambleTelemetry getPreambleTelemetry() {
    return myPreambleTelemetry;
  }

  public @NotNull GeneralTelemetry getGeneralTelemetry() {
    return myGeneralTelemetry;
  }

  /** Takes a telemetry event of clangd. */
  public void handleEvent(Object event) {
    if (!myPreambleTelemetry.handle(event)) {
      LOG.debug("Unknown telemetry event: " + event);
    }
  }

  public static final class GeneralTelemetry {
    private final @NotNull Map<String, Integer> myParsesSent = new ConcurrentHashMap<>();

    public void notifyReparseSent(@NotNull ClangReparseNotification notification) {
      int count = myParsesSent.merge(notification.getResponse().getUrl(), 1, Integer::sum);
      LOG.debug("Parse " + count + " of " + notification.getResponse().getUrl() + " sent");
    }
  }
}
