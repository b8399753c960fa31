package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.application.ApplicationManager;

/**
 * The application-wide settings of the C/C++ debugger.
 */
public class CidrDebuggerSettings {
  private boolean myHexFormattingEnabled;
  private boolean myHexAsSecondaryFormattingEnabled = true;

  public static CidrDebuggerSettings getInstance() {
    return ApplicationManager.getApplication().getService(CidrDebuggerSettings.class);
  }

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
}
