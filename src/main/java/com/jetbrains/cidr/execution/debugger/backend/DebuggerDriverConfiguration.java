package com.jetbrains.cidr.execution.debugger.backend;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.lang.Language;
import com.intellij.openapi.util.Expirable;
import com.intellij.openapi.util.UserDataHolderEx;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.system.HostMachine;
import com.jetbrains.cidr.system.LocalHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * A debugger: its driver, the command line of the debugger program that the driver talks to, and what it supports.
 */
public abstract class DebuggerDriverConfiguration {
  /**
   * Names the driver this configuration creates.
   */
  public abstract @NotNull String getDriverName();

  public abstract boolean supportsTerminalEmulation();

  public abstract @NotNull DebuggerDriver createDriver(@NotNull DebuggerDriver.Handler handler, @NotNull ArchitectureType architectureType)
    throws ExecutionException;

  /**
   * The command line that starts the debugger program the driver talks to; setupCommonParameters
   * gives it UTF-8 output.
   */
  public abstract @NotNull GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver, @NotNull ArchitectureType architectureType)
    throws ExecutionException;

  public abstract @NotNull EvaluationContext createEvaluationContext(@NotNull DebuggerDriver driver,
                                                                    @Nullable Expirable expirable,
                                                                    @NotNull LLThread thread,
                                                                    @NotNull LLFrame frame,
                                                                    @NotNull UserDataHolderEx cacheHolder);

  public abstract boolean supportsArrayEvaluation();

  public abstract boolean isCodeFragmentEvaluationSupported();

  public abstract @NotNull Language getConsoleLanguage();

  /** Tells this debugger from others, e.g. by the path of a custom one. */
  public abstract @NotNull String getDesignator();

  /** Starts the debugger program. */
  public @NotNull BaseProcessHandler<?> createDebugProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    // OSProcessHandler starts the process at once; override this for a debugger that is not a
    // local OS process.
    return new OSProcessHandler(commandLine);
  }

  /** The dump that the debugger wrote when it crashed, if any. */
  public @Nullable Path getCrashDumpPath() {
    // Null means there is no dump to collect.
    return null;
  }

  /** The machine the debugger runs on. */
  public @NotNull HostMachine getHostMachine() {
    // Local unless a subclass overrides it.
    return LocalHost.INSTANCE;
  }

  /** What every debugger command line has: its output is read as UTF-8. */
  protected void setupCommonParameters(@NotNull GeneralCommandLine commandLine) {
    // Without this the output would be decoded with the command line's default charset.
    commandLine.withCharset(StandardCharsets.UTF_8);
  }
}
