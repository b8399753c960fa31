// Stand-in for the IntelliJ Platform's LocalInspectionTool: an inspection that checks one file at a time.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;

public abstract class LocalInspectionTool extends InspectionProfileEntry {
  public @NotNull String getID() {
    return getShortName();
  }
}
