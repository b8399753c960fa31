package com.jetbrains.cidr.lang.toolchains;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

/**
 * The switches a compiler is run with, in order.
 */
public final class CidrCompilerSwitches {
  /**
   * One shared instance with no switches.
   */
  public static final CidrCompilerSwitches EMPTY = new CidrCompilerSwitches(Collections.emptyList());

  public enum Format {RAW}

  private final @NotNull List<String> mySwitches;

  public CidrCompilerSwitches(@NotNull List<String> switches) {
    // An unmodifiable copy, so later changes to the caller's list do not show here; a null element
    // throws.
    mySwitches = List.copyOf(switches);
  }

  public @NotNull List<String> getList(@NotNull Format format) {
    // The format is ignored; every format gives the same list.
    return mySwitches;
  }

  /**
   * Keeps the switches for which the filter, given the switch and the one after it (or an empty string at the end), returns true.
   */
  public @NotNull CidrCompilerSwitches filterOptions(@NotNull BiFunction<String, String, Boolean> filter) {
    List<String> kept = new ArrayList<>();
    for (int i = 0; i < mySwitches.size(); i++) {
      // For ["-I", "inc"] the filter sees ("-I", "inc") and then ("inc", "").
      String next = i + 1 < mySwitches.size() ? mySwitches.get(i + 1) : "";
      if (filter.apply(mySwitches.get(i), next)) kept.add(mySwitches.get(i));
    }
    return new CidrCompilerSwitches(kept);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CidrCompilerSwitches && mySwitches.equals(((CidrCompilerSwitches)o).mySwitches);
  }

  @Override
  public int hashCode() {
    return mySwitches.hashCode();
  }

  @Override
  public String toString() {
    return String.join(" ", mySwitches);
  }
}
