// Stand-in for the IntelliJ Platform's InspectionProfileEntry and LocalInspectionTool (LocalInspectionTool.java): an
// inspection of a profile, with its names and options.
package com.intellij.codeInspection;

import com.intellij.codeInspection.options.OptPane;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public abstract class InspectionProfileEntry {
  /** The inspection's short name: by default its class name without the {@code Inspection} suffix. */
  public @NotNull String getShortName() {
    String name = getClass().getSimpleName();
    return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
  }

  public @NotNull String getDisplayName() {
    return getShortName();
  }

  public @NotNull String getGroupDisplayName() {
    return "";
  }

  public @NotNull OptPane getOptionsPane() {
    return OptPane.pane();
  }

  /** The options as Swing controls that edit the inspection; null when its options pane is to be shown instead. */
  public @Nullable JComponent createOptionsPanel() {
    return null;
  }
}
