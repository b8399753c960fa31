/*
 * Appends compiler switches to one list in call order; each add returns the builder so calls
 * chain.
 */
package com.jetbrains.cidr.lang.toolchains;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects compiler switches in order.
 */
public class CidrSwitchBuilder {
  private final @NotNull List<String> myArgs = new ArrayList<>();

  public @NotNull CidrSwitchBuilder addSingleRaw(@NotNull String arg) {
    myArgs.add(arg);
    return this;
  }

  public @NotNull CidrSwitchBuilder addAllRaw(@NotNull List<String> args) {
    myArgs.addAll(args);
    return this;
  }

  public @NotNull CidrSwitchBuilder addAll(@NotNull CidrCompilerSwitches switches) {
    // Takes the switches in RAW form, in their stored order.
    return addAllRaw(switches.getList(CidrCompilerSwitches.Format.RAW));
  }

  public @NotNull List<String> getArgs() {
    // A copy, so later adds do not change lists already handed out.
    return new ArrayList<>(myArgs);
  }
}
