// Stand-in for the IntelliJ Platform's NlsContexts: markers of the UI places a localized text goes to.
package com.intellij.openapi.util;

public final class NlsContexts {
  private NlsContexts() {
  }

  /** The text of a label. */
  public @interface Label {
  }
}
