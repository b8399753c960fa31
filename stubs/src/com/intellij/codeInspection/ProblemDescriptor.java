// Stand-in for the IntelliJ Platform's ProblemDescriptor: a problem an inspection found in a file.
package com.intellij.codeInspection;

import org.jetbrains.annotations.NotNull;

public interface ProblemDescriptor {
  ProblemDescriptor[] EMPTY_ARRAY = new ProblemDescriptor[0];

  @NotNull String getDescriptionTemplate();
}
