/*
 * Launches clangd as a child process and wraps it as a ServerConnection, or returns
 * FailedToInitialize. create checks that the file can be run, starts it with no arguments in the
 * project's base directory when one exists, and hands the Process to ProcessServerConnection. Each
 * connection method forwards to that Process, and its exit completes the stop future.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.connector;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangdFatalError;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;

/**
 * Starts the clangd that {@link ClangUtils#getClangdPath()} finds as a child process, in the project's directory.
 */
public final class ProcessServerConnectionProvider {
  private static final Logger LOG = Logger.getInstance(ProcessServerConnectionProvider.class);

  public @NotNull Either<ServerConnection, ClangdFatalError> create(@NotNull ClangDaemonContext context) {
    Pair<File, Boolean> clangd = ClangUtils.getClangdPath();
    File executable = clangd.first;
    // canExecute is also false for a missing file, so both cases fail here without trying to
    // start; clangd.second only adds the CLANGD_PATH note to the warning.
    if (!executable.canExecute()) {
      LOG.warn("No clangd at " + executable + (clangd.second ? " (set by " + ClangUtils.CLANGD_PATH + ")" : ""));
      return Either.forRight(ClangdFatalError.FailedToInitialize);
    }
    ProcessBuilder builder = new ProcessBuilder(executable.getPath());
    String basePath = context.getProject().getBasePath();
    // Without a base path the process inherits the IDE's own working directory, as ProcessBuilder
    // does by default.
    if (basePath != null) builder.directory(new File(basePath));
    try {
      Process process = builder.start();
      LOG.info("Started " + executable + " [" + context.getDescriptor() + "], pid " + process.pid());
      return Either.forLeft(new ProcessServerConnection(process));
    }
    catch (IOException e) {
      // A start that throws after the check passed is reported with the same error as a missing
      // executable.
      LOG.warn("Failed to start " + executable, e);
      return Either.forRight(ClangdFatalError.FailedToInitialize);
    }
  }

  public static final class ProcessServerConnection implements ServerConnection {
    private final @NotNull Process myProcess;
    private final @NotNull CompletableFuture<Integer> myStopFuture;

    ProcessServerConnection(@NotNull Process process) {
      myProcess = process;
      // Built once, so every getStopFuture caller shares one future; exitValue cannot throw here
      // because onExit completes only after the process has ended.
      myStopFuture = process.onExit().thenApply(Process::exitValue);
    }

    public @NotNull Process getProcess() {
      return myProcess;
    }

    @Override
    public boolean isActive() {
      return myProcess.isAlive();
    }

    @Override
    public void kill() {
      // destroyForcibly ends the process at once, while destroy in stop may or may not be a forced
      // end, depending on the platform.
      myProcess.destroyForcibly();
    }

    @Override
    public void stop() {
      myProcess.destroy();
    }

    @Override
    public @NotNull CompletableFuture<Integer> getStopFuture() {
      return myStopFuture;
    }

    @Override
    public @NotNull InputStream getInputStream() {
      return myProcess.getInputStream();
    }

    @Override
    public @NotNull OutputStream getOutputStream() {
      return myProcess.getOutputStream();
    }

    @Override
    public @NotNull InputStream getErrorStream() {
      return myProcess.getErrorStream();
    }
  }
}
