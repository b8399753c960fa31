/*
 * Supplies the clangd memory indicator to the status bar. It reuses the panel's widget id, takes
 * its display name from the bundle, leaves the widget off until enabled, and builds one
 * ClangMemoryUsagePanel for each project.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.memory;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetFactory;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;

import org.jetbrains.annotations.NotNull;

final class ClangMemoryIndicatorWidgetFactory implements StatusBarWidgetFactory {
  @Override
  public @NotNull String getId() {
    return ClangMemoryUsagePanel.WIDGET_ID;
  }

  @Override
  public @NotNull String getDisplayName() {
    return ClangdBundle.message("language.cpp.clangd.memory.usage.widget.name");
  }

  @Override
  public boolean isEnabledByDefault() {
    return false;
  }

  @Override
  public @NotNull StatusBarWidget createWidget(@NotNull Project project) {
    return new ClangMemoryUsagePanel(project);
  }
}
