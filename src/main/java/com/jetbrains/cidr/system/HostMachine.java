package com.jetbrains.cidr.system;

import com.intellij.util.system.OS;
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

  /**
   * The machine's operating system.
   */
  @NotNull
  OS getOs();

  /**
   * Whether the machine is another one than the IDE's.
   */
  boolean isRemote();

  /**
   * Whether the machine is a Windows Subsystem for Linux.
   */
  boolean isWsl();
}
