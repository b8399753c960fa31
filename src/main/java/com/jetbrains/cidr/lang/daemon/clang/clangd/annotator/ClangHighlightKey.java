/*
 * Reduces a highlight built from a clangd diagnostic to a value key, so two highlights with the
 * same offsets, severity name and description compare and hash as equal.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * Identifies a highlight made from a clangd diagnostic: its range, severity and description.
 */
public final class ClangHighlightKey {
  private final int myStart;
  private final int myEnd;
  private final @NotNull String mySeverity;
  /**
   * Can be null, which is why equals and hashCode go through Objects rather than calling methods
   * on it.
   */
  private final String myDescription;

  public ClangHighlightKey(@NotNull HighlightInfo info) {
    myStart = info.getStartOffset();
    myEnd = info.getEndOffset();
    mySeverity = info.getSeverity().getName();
    myDescription = info.getDescription();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ClangHighlightKey key && key.myStart == myStart && key.myEnd == myEnd &&
           key.mySeverity.equals(mySeverity) && Objects.equals(key.myDescription, myDescription);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myStart, myEnd, mySeverity, myDescription);
  }
}
