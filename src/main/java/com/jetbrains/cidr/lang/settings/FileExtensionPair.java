package com.jetbrains.cidr.lang.settings;

import org.jetbrains.annotations.NotNull;

/**
 * A source file extension and the extension of its header.
 */
public final class FileExtensionPair {
  /**
   * The extensions are kept as given and never checked.
   */
  public final @NotNull String mySourceExt;
  public final @NotNull String myHeaderExt;
  public final @NotNull NamingConventionStyle myStyle;

  public FileExtensionPair(@NotNull String sourceExt, @NotNull String headerExt, @NotNull NamingConventionStyle style) {
    mySourceExt = sourceExt;
    myHeaderExt = headerExt;
    myStyle = style;
  }
}
