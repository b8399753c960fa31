// Stand-in for the IntelliJ Platform's ProcessOutput: what a process printed, and how it ended. In Java, as the platform's,
// so that Kotlin callers may read its exit code as a property or through its getter.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.List;

public class ProcessOutput {
  private final StringBuffer myStdout = new StringBuffer();
  private final StringBuffer myStderr = new StringBuffer();
  private int myExitCode;
  private boolean myTimeout;
  private boolean myCancelled;

  public ProcessOutput() {
    this(-1);
  }

  public ProcessOutput(int exitCode) {
    myExitCode = exitCode;
  }

  public @NotNull String getStdout() { return myStdout.toString(); }
  public @NotNull String getStderr() { return myStderr.toString(); }
  public int getExitCode() { return myExitCode; }
  public void setExitCode(int exitCode) { myExitCode = exitCode; }
  public void appendStdout(String text) { myStdout.append(text); }
  public void appendStderr(String text) { myStderr.append(text); }
  public @NotNull List<String> getStdoutLines() { return lines(getStdout()); }
  public @NotNull List<String> getStderrLines() { return lines(getStderr()); }
  public boolean isTimeout() { return myTimeout; }
  public void setTimeout() { myTimeout = true; }
  public boolean isCancelled() { return myCancelled; }
  public void setCancelled() { myCancelled = true; }

  private static @NotNull List<String> lines(@NotNull String text) {
    return Arrays.stream(text.split("\r?\n|\r", -1)).filter(line -> !line.isEmpty()).toList();
  }

  @Override
  public String toString() {
    return "{exitCode=" + myExitCode + ", timeout=" + myTimeout + ", cancelled=" + myCancelled + ", stdout=" + getStdout() +
           ", stderr=" + getStderr() + "}";
  }
}
