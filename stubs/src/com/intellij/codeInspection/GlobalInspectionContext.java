// Stand-in for the IntelliJ Platform's GlobalInspectionContext: a batch inspection run of a project, holding the
// run's data (see ex/GlobalInspectionContextBase.kt).
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

public interface GlobalInspectionContext extends UserDataHolder {
  @NotNull Project getProject();
}
