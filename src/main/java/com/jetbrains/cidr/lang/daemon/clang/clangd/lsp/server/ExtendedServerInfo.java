/*
 * Holds the server's name and version taken from ServerInfo. create refuses a missing or blank
 * name and uses unknown when the version is missing; createFallback gives clangd unknown.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import org.eclipse.lsp4j.ServerInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server's name and version, as its {@code initialize} answer gives them.
 */
public final class ExtendedServerInfo {
  private final @NotNull String myName;
  private final @NotNull String myVersion;

  private ExtendedServerInfo(@NotNull String name, @NotNull String version) {
    myName = name;
    myVersion = version;
  }

  /** @throws IllegalArgumentException if the server gave no name */
  public static @NotNull ExtendedServerInfo create(@Nullable ServerInfo info) {
    // A null info, a null name and a name of only whitespace all fail here. When only the version
    // is missing, for example name clangd and version null, toString gives clangd unknown.
    if (info == null || info.getName() == null || info.getName().isBlank()) {
      throw new IllegalArgumentException("clangd gave no server info: " + info);
    }
    return new ExtendedServerInfo(info.getName(), info.getVersion() != null ? info.getVersion() : "unknown");
  }

  public static @NotNull ExtendedServerInfo createFallback() {
    return new ExtendedServerInfo("clangd", "unknown");
  }

  @Override
  public String toString() {
    return myName + " " + myVersion;
  }
}
