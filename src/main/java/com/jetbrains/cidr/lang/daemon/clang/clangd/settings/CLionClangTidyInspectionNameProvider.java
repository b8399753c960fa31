package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.lang.inspections.MisraInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The IDE's inspections that clangd runs as its own clang-tidy checks ({@code clion-*}): they work through clangd only
 * when clang-tidy goes through clangd.
 */
public final class CLionClangTidyInspectionNameProvider {
  private CLionClangTidyInspectionNameProvider() {
  }

  /** The display names of those inspections in the profile, enabled or not. */
  public static @NotNull List<String> getAllRegisteredInspectionNames(@NotNull Project project, @NotNull InspectionProfileImpl profile) {
    List<String> names = new ArrayList<>();
    for (InspectionToolWrapper<?, ?> wrapper : profile.getInspectionTools(null)) {
      InspectionProfileEntry tool = wrapper.getTool();
      // MISRA inspections are listed too, since they are among those clangd runs as its own
      // checks.
      if (tool instanceof OurClangTidyInspection || tool instanceof MisraInspection) {
        // Display names as the profile shows them, not clang-tidy check names.
        names.add(tool.getDisplayName());
      }
    }
    return names;
  }
}
