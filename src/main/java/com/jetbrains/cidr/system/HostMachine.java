package com.jetbrains.cidr.system;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * The machine that the tools run on.
 */
public interface HostMachine {
  /**
   * Identifies the machine among the ones the IDE works with.
   */
  @NotNull
  String getHostId();

  /**
   * The canonical form of each path on this machine, with symlinks resolved if asked and the path exists.
   */
  @NotNull
  List<String> toCanonicalPath(@NotNull List<String> paths, boolean resolveSymlinks);
}
