package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Short names of C/C++ inspections, and whether the project's profile has them on.
 */
public final class OCInspectionUtil {
  private OCInspectionUtil() {
  }

  /** The inspection's short name: its class name without the {@code Inspection} suffix. */
  public static @NonNls @Nullable String getInspectionShortName(@Nullable Class<? extends InspectionProfileEntry> inspectionClass) {
    if (inspectionClass == null) return null;
    String name = inspectionClass.getSimpleName();
    return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
  }

  public static boolean isInspectionEnabled(@NotNull Project project, @Nullable Class<? extends InspectionProfileEntry> inspectionClass) {
    String shortName = getInspectionShortName(inspectionClass);
    if (shortName == null) return false;
    return ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME)
      .isToolEnabled(HighlightDisplayKey.find(shortName), null);
  }
}
