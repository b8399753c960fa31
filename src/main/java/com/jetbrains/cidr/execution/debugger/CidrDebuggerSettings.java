/*
 * Keeps the debugger's data-view flags, the Natvis diagnostics level and the Windows and macOS
 * symbol options in one application-level object, which the platform persists under the state name
 * CidrDebuggerSettings in cidr.debugger.xml. The object is its own state: getState hands back this
 * instance, and loadState copies a loaded instance's properties onto it. getInstance fetches the
 * shared instance as an application service. createConfigurables builds a page only for the
 * DATA_VIEWS category, around this same instance. The Getter and Setter function classes in this
 * package each wrap one is/set pair of it.
 */
package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.Configurable;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.xdebugger.settings.DebuggerSettingsCategory;
import com.intellij.xdebugger.settings.XDebuggerSettings;
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisDiagnosticsLevel;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The application-wide settings of the C/C++ debugger.
 */
@State(name = "CidrDebuggerSettings", storages = @Storage("cidr.debugger.xml"))
public class CidrDebuggerSettings extends XDebuggerSettings<CidrDebuggerSettings> {
  /**
   * Starts false, while most flags below start true; the field initializers are the values that
   * every new instance begins with.
   */
  private boolean myHexFormattingEnabled;
  private boolean myHexAsSecondaryFormattingEnabled = true;
  private boolean myStlRenderersEnabled = true;
  private boolean myQtRenderersEnabled = true;
  private boolean myLLDBNatvisRenderersEnabled;
  private LLDBNatvisDiagnosticsLevel myLLDBNatvisDiagnosticsLevel = LLDBNatvisDiagnosticsLevel.ERRORS_ONLY;
  private boolean myRenderersEnabled = true;
  private boolean myCocoaRenderersEnabled = true;
  private boolean myCoreDataRenderersEnabled = true;
  private boolean myValuesFilterEnabled = true;
  private boolean myShowFieldsAndGlobals = true;
  private boolean myShowTypeTemplateArguments = true;
  /**
   * This flag and the two after it start false, unlike the other display flags here.
   */
  private boolean myShowFrameModuleName;
  private boolean myShowFrameFunctionParameterTypes;
  private boolean myShowFrameFunctionTemplateArguments;
  private boolean myStripCxxStdAbiVersionNamespace = true;
  private boolean mySugarizeCxxStlTypes = true;
  /**
   * Final and created here, so getNtSymbolSettings and getMacOSSymbolSettings hand out the same
   * two objects for the whole life of this settings instance.
   */
  private final NtSymbolSettings myNtSymbolSettings = new NtSymbolSettings();
  private final MacOsSymbolSettings myMacOSSymbolSettings = new MacOsSymbolSettings();

  /**
   * Every caller gets the one instance that the application registers for this class, so a change
   * made through it is seen by all readers.
   */
  public static CidrDebuggerSettings getInstance() {
    return ApplicationManager.getApplication().getService(CidrDebuggerSettings.class);
  }

  /**
   * Returning this means the platform serializes this object's own properties; there is no
   * separate state class to keep in step with the fields.
   */
  @Override
  public @NotNull CidrDebuggerSettings getState() {
    return this;
  }

  /**
   * Copies the loaded object's properties onto this instance instead of replacing it, so anything
   * that captured this instance earlier, such as the Getter and Setter wrappers, sees the loaded
   * values.
   */
  @Override
  public void loadState(@NotNull CidrDebuggerSettings state) {
    XmlSerializerUtil.copyBean(state, this);
  }

  /**
   * Only DATA_VIEWS gets a page, and that page is handed this instance itself; every other
   * category gets an immutable empty list, so the caller adds nothing for it.
   */
  @Override
  public @NotNull Collection<Configurable> createConfigurables(@NotNull DebuggerSettingsCategory category) {
    if (category == DebuggerSettingsCategory.DATA_VIEWS) return List.of(new CidrDebuggerDataViewsConfigurable(this));
    return Collections.emptyList();
  }

  public @NotNull NtSymbolSettings getNtSymbolSettings() {
    return myNtSymbolSettings;
  }

  public @NotNull MacOsSymbolSettings getMacOSSymbolSettings() {
    return myMacOSSymbolSettings;
  }

  /**
   * Each is/set pair from here on reads or writes one field with no check and no other effect; a
   * write is visible at once to getState and to every wrapper holding this instance.
   */
  public boolean isHexFormattingEnabled() {
    return myHexFormattingEnabled;
  }

  public void setHexFormattingEnabled(boolean hexFormattingEnabled) {
    myHexFormattingEnabled = hexFormattingEnabled;
  }

  public boolean isHexAsSecondaryFormattingEnabled() {
    return myHexAsSecondaryFormattingEnabled;
  }

  public void setHexAsSecondaryFormattingEnabled(boolean hexAsSecondaryFormattingEnabled) {
    myHexAsSecondaryFormattingEnabled = hexAsSecondaryFormattingEnabled;
  }

  public boolean isStlRenderersEnabled() {
    return myStlRenderersEnabled;
  }

  public void setStlRenderersEnabled(boolean stlRenderersEnabled) {
    myStlRenderersEnabled = stlRenderersEnabled;
  }

  public boolean isQtRenderersEnabled() {
    return myQtRenderersEnabled;
  }

  public void setQtRenderersEnabled(boolean qtRenderersEnabled) {
    myQtRenderersEnabled = qtRenderersEnabled;
  }

  public boolean isLLDBNatvisRenderersEnabled() {
    return myLLDBNatvisRenderersEnabled;
  }

  public void setLLDBNatvisRenderersEnabled(boolean LLDBNatvisRenderersEnabled) {
    myLLDBNatvisRenderersEnabled = LLDBNatvisRenderersEnabled;
  }

  public @NotNull LLDBNatvisDiagnosticsLevel getLLDBNatvisDiagnosticsLevel() {
    return myLLDBNatvisDiagnosticsLevel;
  }

  public void setLLDBNatvisDiagnosticsLevel(LLDBNatvisDiagnosticsLevel LLDBNatvisDiagnosticsLevel) {
    myLLDBNatvisDiagnosticsLevel = LLDBNatvisDiagnosticsLevel;
  }

  public boolean isRenderersEnabled() {
    return myRenderersEnabled;
  }

  public void setRenderersEnabled(boolean renderersEnabled) {
    myRenderersEnabled = renderersEnabled;
  }

  public boolean isCocoaRenderersEnabled() {
    return myCocoaRenderersEnabled;
  }

  public void setCocoaRenderersEnabled(boolean cocoaRenderersEnabled) {
    myCocoaRenderersEnabled = cocoaRenderersEnabled;
  }

  public boolean isCoreDataRenderersEnabled() {
    return myCoreDataRenderersEnabled;
  }

  public void setCoreDataRenderersEnabled(boolean coreDataRenderersEnabled) {
    myCoreDataRenderersEnabled = coreDataRenderersEnabled;
  }

  public boolean isValuesFilterEnabled() {
    return myValuesFilterEnabled;
  }

  public void setValuesFilterEnabled(boolean valuesFilterEnabled) {
    myValuesFilterEnabled = valuesFilterEnabled;
  }

  public boolean isShowFieldsAndGlobals() {
    return myShowFieldsAndGlobals;
  }

  public void setShowFieldsAndGlobals(boolean showFieldsAndGlobals) {
    myShowFieldsAndGlobals = showFieldsAndGlobals;
  }

  public boolean isShowTypeTemplateArguments() {
    return myShowTypeTemplateArguments;
  }

  public void setShowTypeTemplateArguments(boolean showTypeTemplateArguments) {
    myShowTypeTemplateArguments = showTypeTemplateArguments;
  }

  public boolean isShowFrameModuleName() {
    return myShowFrameModuleName;
  }

  public void setShowFrameModuleName(boolean showFrameModuleName) {
    myShowFrameModuleName = showFrameModuleName;
  }

  public boolean isShowFrameFunctionParameterTypes() {
    return myShowFrameFunctionParameterTypes;
  }

  public void setShowFrameFunctionParameterTypes(boolean showFrameFunctionParameterTypes) {
    myShowFrameFunctionParameterTypes = showFrameFunctionParameterTypes;
  }

  public boolean isShowFrameFunctionTemplateArguments() {
    return myShowFrameFunctionTemplateArguments;
  }

  public void setShowFrameFunctionTemplateArguments(boolean showFrameFunctionTemplateArguments) {
    myShowFrameFunctionTemplateArguments = showFrameFunctionTemplateArguments;
  }

  public boolean isStripCxxStdAbiVersionNamespace() {
    return myStripCxxStdAbiVersionNamespace;
  }

  public void setStripCxxStdAbiVersionNamespace(boolean stripCxxStdAbiVersionNamespace) {
    myStripCxxStdAbiVersionNamespace = stripCxxStdAbiVersionNamespace;
  }

  public boolean isSugarizeCxxStlTypes() {
    return mySugarizeCxxStlTypes;
  }

  public void setSugarizeCxxStlTypes(boolean sugarizeCxxStlTypes) {
    mySugarizeCxxStlTypes = sugarizeCxxStlTypes;
  }
}
