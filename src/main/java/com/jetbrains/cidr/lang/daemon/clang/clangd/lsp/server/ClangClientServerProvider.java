/*
 * Builds the JSON-RPC link to one clangd from its connection streams and returns a disposable
 * handle to the server proxy. bind creates a daemon thread pool for lsp4j and registers
 * ClangClientImpl as the local service. It wraps every message so that it reaches the incoming or
 * outgoing tap before being processed, then starts listening and starts a separate daemon thread
 * that drains error output line by line. The returned server is a dynamic proxy over lsp4j's
 * proxy: it answers getRemoteEndpoint itself and unwraps reflection errors. bind returns null if
 * the launcher cannot be built.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.connector.ServerConnection;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCustomTaskResultParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionIndexingEventParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionParseResultParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Binds the JSON-RPC client and server to a running clangd's standard streams: its messages go through the two taps
 * (outgoing and incoming), and its error output goes, line by line, to the error consumer.
 */
public final class ClangClientServerProvider {
  private static final Logger LOG = Logger.getInstance(ClangClientServerProvider.class);

  /**
   * The handle callers keep: the server proxy, plus dispose to stop the RPC threads.
   */
  public interface ClientServerEndpoints extends Disposable {
    @NotNull ClangServer getServer();
  }

  public @Nullable ClientServerEndpoints bind(@NotNull ClangDaemonContext context,
                                              @NotNull ServerConnection connection,
                                              @NotNull Consumer<String> errors,
                                              @NotNull MessageConsumer outgoing,
                                              @NotNull MessageConsumer incoming) {
    // The cached pool creates threads only when lsp4j needs them. They are daemon threads, so they
    // do not keep the JVM alive, and their names carry the session descriptor.
    ExecutorService executor = Executors.newCachedThreadPool(r -> {
      Thread thread = new Thread(r, "clangd JSON-RPC [" + context.getDescriptor() + "]");
      thread.setDaemon(true);
      return thread;
    });
    Launcher<ClangServer> launcher;
    try {
      launcher = new Launcher.Builder<ClangServer>()
        .setLocalService(new ClangClientImpl(context))
        .setRemoteInterface(ClangServer.class)
        .setInput(connection.getInputStream())
        .setOutput(connection.getOutputStream())
        .setExecutorService(executor)
        .wrapMessages(consumer -> message -> {
          (consumer instanceof RemoteEndpoint ? incoming : outgoing).consume(message);
          // The tap sees the message before it is handled. A wrapped RemoteEndpoint receives the
          // messages read from clangd, so it counts as incoming; any other wrapped consumer writes
          // to clangd, so it counts as outgoing.
          consumer.consume(message);
        })
        .create();
    }
    catch (RuntimeException e) {
      // A builder failure gives null. The cached pool has not started any thread yet, but it is
      // shut down so it cannot be used again.
      LOG.warn("Failed to bind to clangd", e);
      executor.shutdownNow();
      return null;
    }
    // Starts the read loop on the pool. The future is kept so that dispose can cancel it.
    Future<Void> listening = launcher.startListening();
    // Error output is read on its own thread outside the pool, so shutting the pool down does not
    // stop it. It ends when the stream reaches its end or fails.
    Thread errorReader = new Thread(() -> readLines(connection, errors), "clangd stderr [" + context.getDescriptor() + "]");
    errorReader.setDaemon(true);
    errorReader.start();

    ClangServer remote = launcher.getRemoteProxy();
    RemoteEndpoint endpoint = launcher.getRemoteEndpoint();
    // Every ClangServer call goes through invoke, which forwards it to lsp4j's proxy, except
    // getRemoteEndpoint, which is answered from the launcher.
    ClangServer server = (ClangServer)Proxy.newProxyInstance(ClangServer.class.getClassLoader(), new Class<?>[]{ClangServer.class},
                                                             (proxy, method, args) -> invoke(remote, endpoint, method, args));
    return new ClientServerEndpoints() {
      @Override
      public @NotNull ClangServer getServer() {
        return server;
      }

      @Override
      public void dispose() {
        // cancel(true) interrupts the listening loop, and shutdownNow interrupts the remaining
        // pool threads. Neither closes the connection or stops the error reader.
        listening.cancel(true);
        executor.shutdownNow();
      }
    };
  }

  private static Object invoke(@NotNull ClangServer remote, @NotNull RemoteEndpoint endpoint, @NotNull Method method, Object @Nullable [] args)
    throws Throwable {
    // Matched by name and by zero parameters, so this call never reaches lsp4j's proxy.
    if (method.getName().equals("getRemoteEndpoint") && method.getParameterCount() == 0) return endpoint;
    try {
      // Method.invoke wraps whatever the target throws in InvocationTargetException. Rethrowing
      // the target exception lets callers see the original exception type, for example a failed
      // future or a runtime error.
      return method.invoke(remote, args);
    }
    catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  private static void readLines(@NotNull ServerConnection connection, @NotNull Consumer<String> errors) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
      String line;
      // Each line goes to the consumer as soon as it is read. The loop stops when readLine returns
      // null at end of stream.
      while ((line = reader.readLine()) != null) {
        errors.accept(line);
      }
    }
    catch (IOException e) {
      // A read failure ends the thread, and it is only logged at debug level.
      LOG.debug("clangd error output closed: " + e.getMessage());
    }
  }

  /**
   * The IDE's end: parse results go to the session's parses, telemetry events to its statistics, indexing events to the
   * listeners, custom task results to their requests.
   */
  private static final class ClangClientImpl implements ClangClient {
    private final @NotNull ClangDaemonContext myContext;

    private ClangClientImpl(@NotNull ClangDaemonContext context) {
      myContext = context;
    }

    @Override
    public void clionParseResult(@NotNull ClionParseResultParams params) {
      // clangd reports an LSP URI, which is converted to the IDE's URL form before anything else
      // uses it.
      String url = myContext.getUrlConverter().toUrlFromUri(params.getTextDocument().getUri());
      int version = params.getTextDocument().getVersion();
      ClangUtils.traceClangd(LOG, "Parse result for " + url + "[" + version + "]: " + params.getDiagnostics().size() + " diagnostics");
      // Telemetry learns that the parse finished before the local workspace takes the diagnostics
      // for that URL and version.
      myContext.getTelemetry().getGeneralTelemetry().notifyParseFinished(url);
      myContext.getLocalWorkspace().onParseResult(url, version, params.getDiagnostics());
    }

    @Override
    public void clionIndexingEvent(@NotNull ClionIndexingEventParams params) {
      // Listeners are run later through the IDE facade rather than on the RPC thread. The event is
      // dropped if the context can no longer publish messages by the time it runs.
      myContext.getIdeFacade().sendMessageLater(() -> {
        if (!myContext.canPublishMessage()) return;
        ClangServerListener listener = myContext.getMessageBus().syncPublisher(ClangServerListener.TOPIC);
        // Started and State events without a task id or a state are ignored. Finished and Message
        // replace missing values with an empty list or an empty string. Progress passes its
        // message as is, which may be null.
        switch (params.getKind()) {
          case Started -> {
            if (params.getTaskId() != null) listener.onIndexingStarted(params.getTaskId());
          }
          case Progress -> listener.onIndexingProgress(params.getPercentage(), params.getMessage());
          case Finished -> listener.onIndexingFinished(params.getDeletedPaths() != null ? params.getDeletedPaths() : List.of(),
                                                       params.getSymbolsDir() != null ? params.getSymbolsDir() : "");
          case Canceled -> listener.onIndexingCanceled();
          case Message -> listener.onIndexingMessage(params.getMessage() != null ? params.getMessage() : "");
          case State -> {
            if (params.getState() != null) listener.onIndexingStateChanged(params.getState());
          }
        }
      });
    }

    @Override
    public void clionCustomTaskResult(@NotNull ClionCustomTaskResultParams params) {
      // The context's custom requests route the result to its request by id and kind.
      myContext.getCustomRequests().onResult(myContext, params);
    }

    @Override
    public void telemetryEvent(Object object) {
      myContext.getTelemetry().handleEvent(object);
    }

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
      // Diagnostics are taken only from clion/parseResult; standard publishDiagnostics are traced
      // and dropped.
      ClangUtils.traceClangd(LOG, "Diagnostics outside of a parse ignored for " + diagnostics.getUri());
    }

    @Override
    public void showMessage(MessageParams messageParams) {
      LOG.info("clangd: " + messageParams.getMessage());
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
      LOG.info("clangd: " + requestParams.getMessage());
      // The request is answered at once with no action chosen, and the message is only logged.
      return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(MessageParams message) {
      ClangUtils.traceClangd(LOG, "clangd: " + message.getMessage());
    }
  }
}
