/*
 * Declares access to per-file workspace state keyed by URL. Each operation comes in a single-URL
 * and a multi-URL form, as a consumer that changes files or a function that returns a value, each
 * also in a read-flagged variant. Listing, clearing and a statistics dump complete it.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Files by URL, each changed under its own lock; the operations on several files lock them all.
 */
public interface ClangWorkspace<WF extends WorkspaceFile> {
  List<String> getRegisteredUrls();

  void modify(@NotNull String url, @NotNull Consumer<WF> consumer);

  void modifyWithRead(@NotNull String url, @NotNull Consumer<WF> consumer);

  <T> T apply(@NotNull String url, @NotNull Function<WF, T> consumer);

  <T> T applyWithRead(@NotNull String url, @NotNull Function<WF, T> consumer);

  /**
   * The multi-URL forms give the callback a map from URL to file, so one call sees all the
   * requested files together.
   */
  void modify(@NotNull List<String> urls, @NotNull Consumer<Map<String, WF>> consumer);

  void modifyWithRead(@NotNull List<String> urls, @NotNull Consumer<Map<String, WF>> consumer);

  <T> T apply(@NotNull List<String> urls, @NotNull Function<Map<String, WF>, T> consumer);

  <T> T applyWithRead(@NotNull List<String> urls, @NotNull Function<Map<String, WF>, T> consumer);

  /**
   * Drops every registered file, so getRegisteredUrls has nothing to list afterwards.
   */
  void clear();

  /**
   * The returned text is marked as not localized, as is the prefix it takes.
   */
  @NonNls @NotNull String printStats(@NonNls @NotNull String linePrefix);
}
