package com.jetbrains.cidr.lang.daemon.clang.clangd;

import org.jetbrains.annotations.NotNull;

/**
 * A command of a JSON compilation database as Gson writes it: the folder it runs in, its command line and its file.
 */
public final class JSONCommand {
  /**
   * There are no getters: Gson reads the fields by reflection, and their names become the keys
   * directory, command and file.
   */
  private final @NotNull String directory;
  private final @NotNull String command;
  private final @NotNull String file;

  public JSONCommand(@NotNull String directory, @NotNull String command, @NotNull String file) {
    this.directory = directory;
    this.command = command;
    this.file = file;
  }
}
