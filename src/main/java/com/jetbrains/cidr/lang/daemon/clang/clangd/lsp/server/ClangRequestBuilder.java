/*
 * Collects a request name, an action, a recover flag and skip/reject callbacks, then create()
 * wraps them in a ClangInteraction whose methods forward to that state. The returned interaction
 * reads the builder's fields each time one of its methods runs, not copies taken inside create().
 * So builder calls made after create() still change how the interaction behaves.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangRemoteWorkspace;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClangRequestBuilder {
  @NotNull @NonNls private final String myRequestName;
  @Nullable private BiConsumer<? super ClangServer, ? super ClangRemoteWorkspace> myAction;
  private boolean myRequiresRecover;
  @Nullable private Consumer<ClangRemoteWorkspace> myOnSkipped;
  @Nullable private Runnable myOnRejected;

  public ClangRequestBuilder(@NotNull @NonNls String requestName) {
    myRequestName = requestName;
  }

  @NotNull
  public ClangRequestBuilder action(@NotNull Consumer<? super ClangServer> action) {
    // Adapts a server-only action by ignoring the workspace argument. Both action overloads
    // overwrite myAction, so the last call wins.
    myAction = (server, ws) -> action.accept(server);
    return this;
  }

  @NotNull
  public ClangRequestBuilder action(@NotNull BiConsumer<? super ClangServer, ? super ClangRemoteWorkspace> action) {
    myAction = action;
    return this;
  }

  @NotNull
  public ClangRequestBuilder requiresRecover() {
    return requiresRecover(true);
  }

  @NotNull
  public ClangRequestBuilder requiresRecover(boolean requiresRecover) {
    myRequiresRecover = requiresRecover;
    return this;
  }

  @NotNull
  public ClangRequestBuilder onSkipped(@NotNull Runnable runnable) {
    return onSkipped((unused) -> runnable.run());
  }

  @NotNull
  public ClangRequestBuilder onSkipped(@NotNull Consumer<ClangRemoteWorkspace> consumer) {
    // Skip callbacks accumulate instead of replacing each other, and run in registration order
    // through andThen.
    if (myOnSkipped == null) myOnSkipped = consumer;
    else myOnSkipped = myOnSkipped.andThen(consumer);

    return this;
  }

  @NotNull
  public ClangRequestBuilder onRejected(@NotNull Runnable runnable) {
    if (myOnRejected == null) myOnRejected = runnable;
    else {
      // The current chain is captured in a local first; a lambda reading myOnRejected itself would
      // see the new value and call itself forever.
      Runnable previous = myOnRejected;
      myOnRejected = () -> {
        previous.run();
        runnable.run();
      };
    }

    return this;
  }

  @NotNull
  public ClangInteraction create() {
    return new ClangInteraction() {
      @Override
      public String getName() {
        return myRequestName;
      }

      @Override
      public void send(@NotNull ClangServer server, @NotNull ClangRemoteWorkspace ws) {
        // Without an action, sending is a no-op.
        if (myAction != null) {
          myAction.accept(server, ws);
        }
      }

      @Override
      public boolean requiresRecover() {
        return myRequiresRecover;
      }

      @Override
      public void onSkipped(@NotNull ClangRemoteWorkspace ws) {
        if (myOnSkipped != null) myOnSkipped.accept(ws);
      }

      @Override
      public void onRejected() {
        if (myOnRejected != null) {
          myOnRejected.run();
        }
      }
    };
  }
}
