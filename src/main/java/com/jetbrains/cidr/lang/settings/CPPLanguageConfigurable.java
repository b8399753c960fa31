package com.jetbrains.cidr.lang.settings;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * A page of the C/C++ language settings (Settings › Languages › C/C++): a searchable page with its own id; reset, help topic
 * and disposal as the platform's pages have them.
 */
public abstract class CPPLanguageConfigurable implements SearchableConfigurable {
  /**
   * Subclasses supply these five members; the rest keeps the interface's defaults.
   */
  @Override
  public abstract @Nullable JComponent createComponent();

  @Override
  public abstract boolean isModified();

  @Override
  public abstract void apply() throws ConfigurationException;

  @Override
  public abstract @NotNull String getDisplayName();

  /**
   * The page's id, by which a searchable page is found.
   */
  @Override
  public abstract @NotNull String getId();
}
