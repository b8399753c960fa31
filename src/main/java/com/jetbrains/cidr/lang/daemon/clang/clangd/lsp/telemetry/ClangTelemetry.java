package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangReparseNotification;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * The statistics of a clangd session: the preamble events clangd reports, and the parses sent and finished per file.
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
    // Only preamble events are understood. Any other event is logged at debug level and dropped.
    if (!myPreambleTelemetry.handle(event)) {
      LOG.debug("Unknown telemetry event: " + event);
    }
  }

  public static final class GeneralTelemetry {
    private final @NotNull Map<String, ParseStats> myParses = new ConcurrentHashMap<>();

    public void notifyReparseSent(@NotNull ClangReparseNotification notification) {
      // There is one entry per url for the whole session. Nothing here removes entries, so the map
      // grows with the files parsed.
      ParseStats stats = myParses.computeIfAbsent(notification.getResponse().getUrl(), url -> new ParseStats());
      // The counter is raised inside the message text, which is built even when debug logging is
      // off, so it always counts.
      LOG.debug("Parse " + ++stats.parseStartedCounter + " of " + notification.getResponse().getUrl() + " sent");
    }

    /** clangd has given the result of a parse of the file. */
    public void notifyParseFinished(@NotNull String url) {
      // A result with no sent parse on record still creates an entry, with its started count at 0.
      myParses.computeIfAbsent(url, u -> new ParseStats()).parseFinishedCounter++;
    }

    public void forEachParsedFile(@NotNull BiConsumer<String, ParseStats> consumer) {
      // This walks the live map, so entries added meanwhile may or may not be seen.
      myParses.forEach(consumer);
    }
  }

  /** The parses of a file sent to clangd, and those clangd finished. */
  public static final class ParseStats {
    public volatile int parseStartedCounter;
    public volatile int parseFinishedCounter;
  }
}
