/*
 * Holds an interaction still being prepared as a future, together with the file properties it
 * reads and writes and the handlers to run if it is rejected. The Builder collects these into
 * mutable lists, and create copies them into immutable lists, so anything added to the builder
 * afterwards does not reach the promise. Here the read and write lists appear only in toString,
 * which the planner puts into its warning when preparation fails.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class ClangInteractionPromiseImpl<T extends ClangInteraction> implements ClangInteractionPromise {
  private final @NotNull Class<T> myClass;
  private final @NotNull CompletableFuture<T> myInteraction;
  private final @NotNull List<Pair<String, ClangProperty>> myReadProperties;
  private final @NotNull List<Pair<String, ClangProperty>> myWriteProperties;
  private final @NotNull List<Runnable> myRejectedHandlers;

  private ClangInteractionPromiseImpl(@NotNull Builder<T> builder) {
    myClass = builder.myClass;
    myInteraction = builder.myInteraction;
    myReadProperties = List.copyOf(builder.myReadProperties);
    myWriteProperties = List.copyOf(builder.myWriteProperties);
    myRejectedHandlers = List.copyOf(builder.myRejectedHandlers);
  }

  @Override
  public @NotNull CompletableFuture<T> getInteraction() {
    return myInteraction;
  }

  @Override
  public void reject() {
    // Handlers run in the order they were added. Reject neither completes nor cancels the
    // interaction future, and calling it twice runs every handler twice.
    for (Runnable handler : myRejectedHandlers) {
      handler.run();
    }
  }

  @Override
  public String toString() {
    // Serves as the promise's description in log messages, for example when its preparation
    // throws.
    return myClass.getSimpleName() + " reads " + myReadProperties + ", writes " + myWriteProperties;
  }

  public static final class Builder<T extends ClangInteraction> {
    private final @NotNull Class<T> myClass;
    private final @NotNull CompletableFuture<T> myInteraction;
    private final List<Pair<String, ClangProperty>> myReadProperties = new ArrayList<>();
    private final List<Pair<String, ClangProperty>> myWriteProperties = new ArrayList<>();
    private final List<Runnable> myRejectedHandlers = new ArrayList<>();

    public Builder(@NotNull Class<T> interactionClass, @NotNull CompletableFuture<T> interaction) {
      myClass = interactionClass;
      myInteraction = interaction;
    }

    public @NotNull Builder<T> addReadAccessedProperties(@NotNull String url, @NotNull ClangProperty property) {
      myReadProperties.add(Pair.create(url, property));
      return this;
    }

    public @NotNull Builder<T> addWriteAccessedProperties(@NotNull String url, @NotNull ClangProperty property) {
      myWriteProperties.add(Pair.create(url, property));
      return this;
    }

    public @NotNull Builder<T> addRejectedHandler(@NotNull Runnable handler) {
      myRejectedHandlers.add(handler);
      return this;
    }

    public @NotNull ClangInteractionPromise create() {
      return new ClangInteractionPromiseImpl<>(this);
    }
  }
}
