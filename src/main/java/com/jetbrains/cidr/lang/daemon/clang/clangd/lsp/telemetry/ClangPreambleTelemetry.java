/*
 * Counts preamble build outcomes reported as events: failures per error kind, parses, reuses and
 * cancellations. Counts are grouped per pair of target file and entry file, and the set of
 * preamble files on disk is tracked for later deletion. handle() turns each event into a counter
 * update or a file-set change. getOrCreatePreambleStatistics() makes one statistics object per
 * pair and also lists it under the normalized target and entry paths. The public getters sum over
 * every object listed for a target path. All public access is synchronized on the instance, which
 * guards the shared maps and set.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.telemetry;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.NioFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ClangPreambleTelemetry {
  public static final Logger LOG = Logger.getInstance(ClangPreambleTelemetry.class);

  @NotNull
  private final Map<PreambleStatisticsKey, PreambleStatistics> myPreambleStatisticsMap = new HashMap<>();

  @NotNull
  private final Map<String, List<PreambleStatistics>> myPreambleStatisticsPerTargetFile = new HashMap<>();

  @NotNull
  private final Map<String, List<PreambleStatistics>> myPreambleStatisticsPerEntryFile = new HashMap<>();

  @NotNull
  private final Set<String> myPreambleFiles = new HashSet<>();

  /**
   * Runs on the caller's thread while holding the lock. A path that fails to delete is logged and
   * skipped, and the set is cleared in every case, so failed paths are not retried.
   */
  public synchronized void cleanupPreambleFilesAsync() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Cleaning up possibly remaining preamble files: " + myPreambleFiles);
    }

    for (var preambleFile : myPreambleFiles) {
      try {
        NioFiles.deleteRecursively(Path.of(preambleFile));
      }
      catch (IOException e) {
        LOG.error(e);
      }
    }
    myPreambleFiles.clear();
  }

  /**
   * Passing every enum constant makes this the total failure count over all error kinds.
   */
  public synchronized int getPreambleFailures(@NotNull String targetFilePath) {
    return getPreambleFailures(targetFilePath, BuildPreambleError.values());
  }

  public synchronized int getPreambleFailures(@NotNull String targetFilePath,
                                              BuildPreambleError @NotNull ... errors) {
    // For example, a target compiled through entries a and b has two statistics objects. With 2
    // and 1 errors of one kind, asking for that kind yields 3.
    var preambleStatisticsList = getPreambleStatsForTargetFile(targetFilePath);
    int failures = 0;

    for (var preambleStatistics : preambleStatisticsList) {
      // A kind listed twice in errors is counted twice.
      for (var error : errors) {
        failures += preambleStatistics.getErrors(error);
      }
    }

    return failures;
  }

  public synchronized int getPreambleParses(@NotNull String targetFilePath) {
    var preambleStatisticsList = getPreambleStatsForTargetFile(targetFilePath);
    int parses = 0;

    for (var preambleStatistics : preambleStatisticsList) {
      parses += preambleStatistics.getParsedCounter();
    }

    return parses;
  }

  public synchronized int getPreambleReuses(@NotNull String targetFilePath) {
    var preambleStatisticsList = getPreambleStatsForTargetFile(targetFilePath);
    int reuses = 0;

    for (var preambleStatistics : preambleStatisticsList) {
      reuses += preambleStatistics.getReusedCounter();
    }

    return reuses;
  }

  public synchronized int getPreambleCancels(@NotNull String targetFilePath) {
    var preambleStatisticsList = getPreambleStatsForTargetFile(targetFilePath);
    int cancels = 0;

    for (var preambleStatistics : preambleStatisticsList) {
      cancels += preambleStatistics.getCancelledCounter();
    }

    return cancels;
  }

  /**
   * Each event parser is tried in turn and the first that accepts the event handles it. True means
   * the event was consumed; false means no parser recognized it.
   */
  synchronized boolean handle(Object event) {
    {
      var parsed = PreambleFailedEvent.tryInstantiate(event);

      if (parsed != null) {
        var preambleStatistics = getOrCreatePreambleStatistics(parsed);
        preambleStatistics.addError(parsed.error);
        return true;
      }
    }
    {
      var parsed = PreambleParsedEvent.tryInstantiate(event);

      if (parsed != null) {
        var preambleStatistics = getOrCreatePreambleStatistics(parsed);
        preambleStatistics.incParsed();
        return true;
      }
    }
    {
      var parsed = PreambleReusedEvent.tryInstantiate(event);

      if (parsed != null) {
        var preambleStatistics = getOrCreatePreambleStatistics(parsed);
        preambleStatistics.incReused();
        return true;
      }
    }
    {
      var parsed = PreambleCancelledEvent.tryInstantiate(event);

      if (parsed != null) {
        var preambleStatistics = getOrCreatePreambleStatistics(parsed);
        preambleStatistics.incCancelled();
        return true;
      }
    }
    {
      var parsed = PreambleFileEvent.Created.tryInstantiate(event);

      if (parsed != null) {
        // A set, so repeated creation events for the same path are tracked once. A matching
        // destroy event drops the path so cleanup skips it.
        myPreambleFiles.add(parsed.preambleFile);
        LOG.debug("Created preamble file ", parsed.preambleFile, ", total to cleanup: ", myPreambleFiles.size());
        return true;
      }
    }
    {
      var parsed = PreambleFileEvent.Destroyed.tryInstantiate(event);

      if (parsed != null) {
        myPreambleFiles.remove(parsed.preambleFile);
        LOG.debug("Destroyed preamble file ", parsed.preambleFile, ", total to cleanup: ", myPreambleFiles.size());
        return true;
      }
    }
    return false;
  }

  @NotNull
  private List<PreambleStatistics> getPreambleStatsForTargetFile(@NotNull String targetFile) {
    // Normalized the same way as the keys stored in getOrCreatePreambleStatistics, so lookups
    // match either separator style.
    targetFile = FileUtil.toSystemIndependentName(targetFile);
    var result = myPreambleStatisticsPerTargetFile.get(targetFile);

    if (result == null) {
      // An unknown target yields an empty list, so every getter returns 0 for it.
      return Collections.emptyList();
    }
    return result;
  }

  @NotNull
  private PreambleStatistics getOrCreatePreambleStatistics(@NotNull AbstractParseEvent event) {
    // The key uses the raw paths, so the same file spelled with different separators gets separate
    // statistics objects. Both objects still end up in one list under the normalized path.
    var key = new PreambleStatisticsKey(event);
    var result = myPreambleStatisticsMap.get(key);

    // Indexing happens only when the object is created, so each object appears once in each
    // per-file list.
    if (result == null) {
      result = new PreambleStatistics();
      myPreambleStatisticsMap.put(key, result);

      {
        var entryFile = FileUtil.toSystemIndependentName(event.entryFile);
        var fileStat = myPreambleStatisticsPerEntryFile.computeIfAbsent(entryFile, f -> new ArrayList<>());
        fileStat.add(result);
      }
      {
        var targetFile = FileUtil.toSystemIndependentName(event.targetFile);
        var fileStat = myPreambleStatisticsPerTargetFile.computeIfAbsent(targetFile, f -> new ArrayList<>());
        fileStat.add(result);
      }
    }
    return result;
  }

  /**
   * Identity for per-pair statistics: two events with equal target and entry paths share one
   * counter object.
   */
  private static class PreambleStatisticsKey {
    @NotNull
    private final String myTargetFile;
    @NotNull
    private final String myEntryFile;

    PreambleStatisticsKey(@NotNull AbstractParseEvent preambleEvent) {
      myTargetFile = preambleEvent.targetFile;
      myEntryFile = preambleEvent.entryFile;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PreambleStatisticsKey that = (PreambleStatisticsKey)o;
      return Objects.equals(myTargetFile, that.myTargetFile) && Objects.equals(myEntryFile, that.myEntryFile);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myTargetFile, myEntryFile);
    }
  }

  private static class PreambleStatistics {
    private int myParsedCounter;
    private int myReusedCounter;
    private int myCancelledCounter;

    @NotNull
    private final Map<BuildPreambleError, Integer> myPreambleErrorsMap = new HashMap<>();

    void addError(@NotNull BuildPreambleError error) {
      // The first error of a kind stores 1; later ones add to the boxed count and store it back.
      var number = myPreambleErrorsMap.get(error);
      if (number != null) number++;
      else number = 1;
      myPreambleErrorsMap.put(error, number);
    }

    void incParsed() {
      myParsedCounter++;
    }

    void incReused() {
      myReusedCounter++;
    }

    void incCancelled() {
      myCancelledCounter++;
    }

    int getErrors(@NotNull BuildPreambleError error) {
      var number = myPreambleErrorsMap.get(error);
      // Kinds never reported count as 0.
      if (number != null) return number;
      else return 0;
    }

    public int getParsedCounter() {
      return myParsedCounter;
    }

    public int getReusedCounter() {
      return myReusedCounter;
    }

    public int getCancelledCounter() {
      return myCancelledCounter;
    }
  }
}
