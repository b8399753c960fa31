package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Short names of C/C++ inspections, whether the project's profile has them on, and the severity of their problems.
 */
public final class OCInspectionUtil {
  private OCInspectionUtil() {
  }

  /** The inspection's short name: its class name without the {@code Inspection} suffix. */
  public static @NonNls @Nullable String getInspectionShortName(@Nullable Class<? extends InspectionProfileEntry> inspectionClass) {
    if (inspectionClass == null) return null;
    String name = inspectionClass.getSimpleName();
    // "ClangTidyInspection" gives "ClangTidy"; a name without the suffix is returned unchanged.
    return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
  }

  public static boolean isInspectionEnabled(@NotNull Project project, @Nullable Class<? extends InspectionProfileEntry> inspectionClass) {
    String shortName = getInspectionShortName(inspectionClass);
    // A null class has no short name and counts as off.
    if (shortName == null) return false;
    // The project's own profile is asked, not a profile passed in by a caller.
    return ProjectInspectionProfileManager.getInstance(project).getProfile(ProjectInspectionProfileManager.PROFILE_NAME)
      .isToolEnabled(HighlightDisplayKey.find(shortName), null);
  }

  /**
   * The severity of the inspection's problems in the file: [defaultSeverity], or null when the profile (the project's, if
   * none is given) has the inspection off.
   */
  public static @Nullable HighlightSeverity getHighlightSeverity(@NotNull Class<? extends InspectionProfileEntry> inspectionClass,
                                                                 @Nullable InspectionProfile profile,
                                                                 @NotNull PsiFile file,
                                                                 @NotNull HighlightSeverity defaultSeverity) {
    // Without a profile given, the project's profile is used.
    InspectionProfile inspectionProfile = profile != null ? profile : ProjectInspectionProfileManager.getInstance(file.getProject())
      .getProfile(ProjectInspectionProfileManager.PROFILE_NAME);
    HighlightDisplayKey key = HighlightDisplayKey.find(getInspectionShortName(inspectionClass));
    // Only an InspectionProfileImpl is asked, for this file; any other profile gives
    // defaultSeverity.
    return inspectionProfile instanceof InspectionProfileImpl && !((InspectionProfileImpl)inspectionProfile).isToolEnabled(key, file)
           ? null : defaultSeverity;
  }
}
