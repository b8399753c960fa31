package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.DFARawTuple;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ParsingParamsTransformer;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangInteractionPromise;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * One parse of a file of a version: whether its request was sent or failed, and its answers (the diagnostics, the data
 * flow analysis input). A failed parse completes its answers with none.
 */
public final class ClangParseResponse extends UserDataHolderBase {
  public enum OpState {None, Sent, Failed}

  public static final Key<ParsingParamsTransformer> PARSING_PARAMS_TRANSFORM = Key.create("PARSING_PARAMS_TRANSFORM");
  public static final Key<Trustworthiness> TRUSTWORTHINESS = Key.create("TRUSTWORTHINESS");
  public static final Key<Set<String>> UNSAVED_FILES = Key.create("UNSAVED_FILES");

  private final @NotNull String myUrl;
  private final int myVersion;
  private final boolean myCancellable;
  private final int myPreambleVersion;
  /**
   * Guarded by this object's lock, which every state method takes.
   */
  private @NotNull OpState myOpState = OpState.None;
  /**
   * Copy-on-write, so the condition can read the list while promises are being added.
   */
  private final @NotNull List<ClangInteractionPromise> myPromises = new CopyOnWriteArrayList<>();
  private final @NotNull CompletableFuture<Supplier<List<ClangDiagnostic>>> myDiagnostics = new CompletableFuture<>();
  private final @NotNull CompletableFuture<List<DFARawTuple>> myDFAInput = new CompletableFuture<>();

  public ClangParseResponse(@NotNull String url, int version, boolean cancellable, int preambleVersion) {
    myUrl = url;
    myVersion = version;
    myCancellable = cancellable;
    myPreambleVersion = preambleVersion;
  }

  public @NotNull String getUrl() {
    return myUrl;
  }

  public int getVersion() {
    return myVersion;
  }

  /** Whether clangd may drop this parse for a newer one. */
  public boolean isCancellable() {
    return myCancellable;
  }

  public int getPreambleVersion() {
    return myPreambleVersion;
  }

  public synchronized @NotNull OpState getOpState() {
    return myOpState;
  }

  /** Moves on from None to Sent or Failed, or from Sent to Failed; false if the state stays. */
  public boolean nextOpState(@NotNull OpState next) {
    return nextOpState(next, promises -> true);
  }

  /** As {@link #nextOpState(OpState)}, if the parse's promises meet the condition. */
  public synchronized boolean nextOpState(@NotNull OpState next, @NotNull Predicate<List<ClangInteractionPromise>> condition) {
    boolean allowed = switch (myOpState) {
      // None to None is refused, so repeating the state it already has returns false.
      case None -> next != OpState.None;
      case Sent -> next == OpState.Failed;
      case Failed -> false;
    };
    // The condition runs under this object's lock, so it sees the promises as they are at the
    // moment the state changes.
    if (!allowed || !condition.test(myPromises)) return false;
    myOpState = next;
    return true;
  }

  public void addPromise(@NotNull ClangInteractionPromise promise) {
    myPromises.add(promise);
  }

  /** The diagnostics; a parse that failed gives null. */
  public @NotNull Future<Supplier<List<ClangDiagnostic>>> getDiagnostics() {
    return myDiagnostics;
  }

  public void completeDiagnostics(@NotNull List<? extends ClangDiagnostic> diagnostics) {
    // The list is copied, so later changes to the caller's list do not reach the answer. Only the
    // first completion counts: diagnostics that come after completeAnswers, or a second time, are
    // ignored.
    List<ClangDiagnostic> result = List.copyOf(diagnostics);
    myDiagnostics.complete(() -> result);
  }

  public @NotNull CompletableFuture<List<DFARawTuple>> getDFAInput() {
    return myDFAInput;
  }

  /** How far the compile command of the parse is trusted, as the reparse request set it. */
  public @NotNull Trustworthiness getTrustworthiness() {
    Trustworthiness trustworthiness = getUserData(TRUSTWORTHINESS);
    // A parse without the key gets a fresh default on each call, never null.
    return trustworthiness != null ? trustworthiness : new Trustworthiness();
  }

  public boolean isAnswered() {
    return myDiagnostics.isDone();
  }

  /** Completes the answers that have not come with none. */
  public static void completeAnswers(@NotNull ClangParseResponse response) {
    // complete does nothing to a future that is already done, so answers that have come are kept.
    // Only the missing ones become null.
    response.myDiagnostics.complete(null);
    response.myDFAInput.complete(null);
  }

  @Override
  public String toString() {
    return "parse of " + myUrl + "[" + myVersion + "] " + getOpState();
  }

  static @Nullable ClangParseResponse latest(@Nullable ClangParseResponse a, @NotNull ClangParseResponse b) {
    // Ties go to b: versions 2 and 2 give b, versions 3 and 2 give a.
    return a == null || a.myVersion <= b.myVersion ? b : a;
  }
}
