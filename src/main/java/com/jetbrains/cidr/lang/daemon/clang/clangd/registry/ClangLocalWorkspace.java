package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IDE's side of a clangd session: the version and text of each file as planned for clangd, its latest parse, and the
 * parses waiting for their answers.
 */
public final class ClangLocalWorkspace {
  /** What a file's text needs to reach clangd. */
  public enum Update {Open, Change, None}

  private static final class LocalFile {
    int version = -1;
    String content;
    ClangParseResponse lastParse;
  }

  /**
   * Guarded by this object's lock. The pending set and the interrupted urls are read without it.
   */
  private final @NotNull Map<String, LocalFile> myFiles = new HashMap<>();
  private final @NotNull Set<ClangParseResponse> myPendingParses = ConcurrentHashMap.newKeySet();
  private volatile @NotNull List<String> myInterruptedUrls = List.of();

  /** Takes the file's current text: a file not yet sent is opened at version 0, a changed one gets the next version. */
  public synchronized @NotNull Update update(@NotNull String url, @NotNull String content) {
    LocalFile file = myFiles.computeIfAbsent(url, key -> new LocalFile());
    // Version -1 marks a file never sent. Its first text opens it at 0, whatever that text is,
    // even empty.
    if (file.version < 0) {
      file.version = 0;
      file.content = content;
      return Update.Open;
    }
    // The same text keeps the version: "a" opens at 0, "a" again gives None, then "b" gives Change
    // at 1.
    if (content.equals(file.content)) return Update.None;
    file.version++;
    file.content = content;
    return Update.Change;
  }

  /** The file's version, -1 if it was never sent. */
  public synchronized int getVersion(@NotNull String url) {
    LocalFile file = myFiles.get(url);
    return file != null ? file.version : -1;
  }

  public synchronized @Nullable ClangParseResponse getLastParse(@NotNull String url) {
    LocalFile file = myFiles.get(url);
    return file != null ? file.lastParse : null;
  }

  /** A parse is planned: it is the file's latest, and waits for its answers. */
  public synchronized void addParse(@NotNull ClangParseResponse response) {
    LocalFile file = myFiles.computeIfAbsent(response.getUrl(), key -> new LocalFile());
    // A parse of an older version planned late does not replace the latest: with 3 held, adding 2
    // keeps 3. A parse of the same version replaces the one held.
    file.lastParse = ClangParseResponse.latest(file.lastParse, response);
    myPendingParses.add(response);
  }

  /** The parses are out of date: the next parse of each file is a new one, even of the same version. */
  public synchronized void forgetParses() {
    for (LocalFile file : myFiles.values()) {
      file.lastParse = null;
    }
  }

  /** The diagnostics of a file's parse of a version have come. */
  public void onParseResult(@NotNull String url, int version, @NotNull List<? extends ClangDiagnostic> diagnostics) {
    // This runs without the lock. The pending set is concurrent, so removing while iterating is
    // allowed. Every pending parse of that url and version gets the same diagnostics.
    for (ClangParseResponse response : myPendingParses) {
      if (response.getUrl().equals(url) && response.getVersion() == version) {
        myPendingParses.remove(response);
        response.completeDiagnostics(diagnostics);
      }
    }
  }

  /**
   * The server has stopped: the parses sent to it get no answers, and the next parse of each file goes to the next server,
   * which has not parsed it. The parses not sent yet still wait.
   */
  public void completePendingParses() {
    List<String> interrupted = new ArrayList<>();
    for (ClangParseResponse response : myPendingParses) {
      // Only a parse already sent is failed. One not yet sent stays pending for the next server.
      // nextOpState changes the state at most once, so a parse is not completed twice here.
      if (response.getOpState() == ClangParseResponse.OpState.Sent && response.nextOpState(ClangParseResponse.OpState.Failed)) {
        myPendingParses.remove(response);
        interrupted.add(response.getUrl());
        ClangParseResponse.completeAnswers(response);
      }
      else if (response.isAnswered()) {
        myPendingParses.remove(response);
      }
    }
    // Answered last parses are cleared, so the next request for the same version parses again
    // rather than reusing an answer from the old server.
    synchronized (this) {
      for (LocalFile file : myFiles.values()) {
        if (file.lastParse != null && file.lastParse.isAnswered()) file.lastParse = null;
      }
    }
    // The list is replaced, not added to, so only the last stop's urls are kept.
    myInterruptedUrls = List.copyOf(interrupted);
  }

  /** The files whose parses wait for answers. */
  public @NotNull List<String> getParsingUrls() {
    // A url appears once even when several of its parses wait.
    return myPendingParses.stream().filter(response -> !response.isAnswered()).map(ClangParseResponse::getUrl).distinct().toList();
  }

  /** The files whose parses the last stop of the server interrupted. */
  public @NotNull List<String> getInterruptedUrls() {
    return myInterruptedUrls;
  }
}
