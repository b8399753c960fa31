/*
 * Builds the clangd settings page for one project: a checkbox layout for errors and warnings,
 * clang-tidy, navigation, code completion and parameter info, plus a field for extra clang flags
 * and a label showing the bundled clangd version. The constructor first creates the Swing tree in
 * $$$setupUI$$$, then createComponent fills it from the project's ClangdSettings and wires the
 * listeners between controls. isModified, apply and reset compare, write and reload the same seven
 * values, and apply then asks for a rehighlight. The version label is filled later by an
 * asynchronous query, which disposeUIResources can cancel through the shared progress indicator.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.InspectionManagerBase;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.RawCommandLineEditor;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.settings.CPPLanguageConfigurable;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings page whose controls map one to one onto ClangdSettings fields. Only the completion
 * checkbox maps onto a two-valued enum instead of a boolean.
 */
public final class ClangdConfigurable extends CPPLanguageConfigurable {
  private JBCheckBox myShowErrorsFromClangdJBCheckBox;
  private JBCheckBox myUseClangTidyViaJBCheckBox;
  private JPanel myRootPanel;
  /**
   * Built as a RawCommandLineEditor but typed as JPanel, so every read or write of its text goes
   * through a cast to TextAccessor.
   */
  private final JPanel myClangFlagsEditor;
  private JPanel myClangErrorsAndWarningsPanel;
  private JPanel myClangTidyPanel;
  private JPanel myClangNavigationPanel;
  private JPanel myClangParameterInfoPanel;
  private JBCheckBox myUseParameterInfoViaClangdCheckBox;
  private JPanel myClangdCompletionPanel;
  private JBCheckBox myUseNavigationViaClangdCheckBox;
  private JBCheckBox myClangdCompletionType;
  private JBCheckBox myClangdLookupNamespacesByDefault;
  /**
   * Help label listing the inspections that clang-tidy via clangd turns on. The list is computed
   * once in the constructor, so a later change of inspection profile shows only after the page is
   * created again.
   */
  private final JBLabel myEnabledCLionInspectionsHint;
  private JPanel myClangdOptionsPanel;
  private JTextPane mySeeTheListOfTextPane;
  private JBLabel myClangdVersionLabel;
  @NotNull
  private final Project myProject;
  @NotNull
  private final ClangdSettings mySettings;
  /**
   * Stable identifier for this configurable, returned by getId.
   */
  public static final String ID = "language.cpp.clangd";
  /**
   * Holds the indicator of the running version query so disposeUIResources can cancel it. It is
   * reset to null only when it is cancelled there.
   */
  private ProgressIndicator myProgressIndicator;
  @NlsSafe private static final String TOOL_NAME = "clangd";

  // Sets the button text; the first single '&' marks the mnemonic, "&&" stands for a literal '&'
  private void loadButtonText(AbstractButton component, String text) {
    // Worked example: "&Show && tell" yields the text "Show & tell" with mnemonic 'S' at index 0.
    // A lone '&' at the very end is dropped by the break.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skips the '&' itself, so only the following character gets appended.
        i++;
        if (i == text.length()) break;
        // Only the first eligible character becomes the mnemonic. Later single '&' markers are
        // removed from the text but otherwise ignored.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken before the character is appended, so it points at that character in
          // the final text.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  public ClangdConfigurable(@NotNull Project project) {
    myProject = project;
    // The editor's parser splits the text on commas and its joiner rejoins entries with commas, so
    // the flags are kept as one comma-separated string.
    myClangFlagsEditor = new RawCommandLineEditor(o -> StringUtil.split(o, ","), o -> StringUtil.join(o, ","));
    // Both the flags editor and this hint must exist before $$$setupUI$$$ runs, because it adds
    // them to panels and clears the hint's text. myProject must be set first because the hint
    // reads the project's inspection profile.
    myEnabledCLionInspectionsHint = createCLionInspectionsHint();
    $$$setupUI$$$();
    // Settings are fetched after the layout is built. This is fine only because $$$setupUI$$$
    // never touches mySettings.
    this.mySettings = ClangdSettings.getInstance(project);
  }

  public JComponent $$$getRootComponent$$$() {
    return this.myRootPanel;
  }

  @Nullable
  public JComponent createComponent() {
    // Everything that reads settings or adds listeners happens here, not in the constructor. Each
    // call to createComponent therefore adds another set of listeners and starts another version
    // query.
    initializeUI();
    return this.myRootPanel;
  }

  @NotNull
  public String getId() {
    return ID;
  }

  @Nullable
  public String getHelpTopic() {
    return "settings.clangd";
  }

  public boolean isModified() {
    // Reports a change when any control differs from its stored value. The completion box counts
    // as checked exactly when the stored type is Clangd. Objects.equals also handles a null flag
    // string without throwing.
    return myShowErrorsFromClangdJBCheckBox.isSelected() != this.mySettings.isClangdShowErrors()
           || myUseClangTidyViaJBCheckBox.isSelected() != this.mySettings.isClangTidyViaClangd()
           || myUseNavigationViaClangdCheckBox.isSelected() != this.mySettings.isNavigationViaClangd()
           || myUseParameterInfoViaClangdCheckBox.isSelected() != this.mySettings.isParameterInfoViaClangd()
           || myClangdCompletionType.isSelected() != (this.mySettings.getCompletionType() == ClangdSettings.CompletionType.Clangd)
           || myClangdLookupNamespacesByDefault.isSelected() != this.mySettings.isCompleteInNamespacesByDefault()
           || !Objects.equals(this.mySettings.getClangFlags(), ((TextAccessor)(this.myClangFlagsEditor)).getText());
  }

  public void apply() throws ConfigurationException {
    // Settings are written first so that the rehighlight that follows works from the new values.
    saveSettings();
    ClangdSettings.rehighlight();
  }

  public void reset() {
    // Locks on the settings object, the same lock saveSettings holds, so a reset never reads the
    // fields halfway through a save.
    synchronized (mySettings) {
      myShowErrorsFromClangdJBCheckBox.setSelected(mySettings.isClangdShowErrors());
      myUseClangTidyViaJBCheckBox.setSelected(mySettings.isClangTidyViaClangd());
      myUseNavigationViaClangdCheckBox.setSelected(mySettings.isNavigationViaClangd());
      myUseParameterInfoViaClangdCheckBox.setSelected(mySettings.isParameterInfoViaClangd());
      myClangdCompletionType.setSelected(mySettings.getCompletionType() == ClangdSettings.CompletionType.Clangd);
      myClangdLookupNamespacesByDefault.setSelected(mySettings.isCompleteInNamespacesByDefault());
      ((TextAccessor)(this.myClangFlagsEditor)).setText(mySettings.getClangFlags());
    }
  }

  @Nls
  public String getDisplayName() {
    return ClangdBundle.message("configurable.ClangdConfigurable.display.name");
  }

  private void saveSettings() {
    synchronized (mySettings) {
      this.mySettings.setClangdShowErrors(myShowErrorsFromClangdJBCheckBox.isSelected());
      this.mySettings.setClangTidyViaClangd(myUseClangTidyViaJBCheckBox.isSelected());
      this.mySettings.setNavigationViaClangd(myUseNavigationViaClangdCheckBox.isSelected());
      this.mySettings.setParameterInfoViaClangd(myUseParameterInfoViaClangdCheckBox.isSelected());
      // An unchecked completion box stores Builtin. Any other stored type reads back as unchecked
      // in reset and isModified, so it is replaced with Builtin on the next apply.
      this.mySettings.setCompletionType(
        myClangdCompletionType.isSelected() ? ClangdSettings.CompletionType.Clangd : ClangdSettings.CompletionType.Builtin);
      this.mySettings.setCompleteInNamespacesByDefault(myClangdLookupNamespacesByDefault.isSelected());
      this.mySettings.setClangFlags(((TextAccessor)(this.myClangFlagsEditor)).getText());
    }
  }

  private void initializeUI() {
    // The titled borders are added here and not in $$$setupUI$$$, so they appear only after
    // createComponent has been called.
    myClangErrorsAndWarningsPanel.setBorder(IdeBorderFactory.createTitledBorder(ClangdBundle.message("language.cpp.clangd.errors.border.title"), false));
    myClangTidyPanel.setBorder(IdeBorderFactory.createTitledBorder(ClangdBundle.message("language.cpp.clangd.clang.tidy.inspections.border.title"), false));
    myClangNavigationPanel.setBorder(IdeBorderFactory.createTitledBorder(ClangdBundle.message("language.cpp.clangd.navigation.border.title"), false));
    myClangParameterInfoPanel.setBorder(IdeBorderFactory.createTitledBorder(ClangdBundle.message("language.cpp.clangd.parameter.info.border.title"), false));
    myClangdCompletionPanel.setBorder(IdeBorderFactory.createTitledBorder(ClangdBundle.message("language.cpp.clangd.completion.border.title"), false));

    // Each group stays hidden unless ClangdBridge reports that feature as available. Its checkbox
    // is still saved and compared even while hidden.
    myClangErrorsAndWarningsPanel.setVisible(ClangdBridge.getClangErrorsAndWarnings());
    myClangNavigationPanel.setVisible(ClangdBridge.getNavigation());
    myClangParameterInfoPanel.setVisible(ClangdBridge.getParameterInfo());
    myClangdCompletionPanel.setVisible(ClangdBridge.getCompletion());

    ((TextAccessor)(this.myClangFlagsEditor)).setText(this.mySettings.getClangFlags());

    myShowErrorsFromClangdJBCheckBox.setSelected(this.mySettings.isClangdShowErrors());
    // The link pane copies the checkbox background so it blends into the row. The same color goes
    // into the HTML body's bgcolor because the HTML content otherwise paints its own background.
    mySeeTheListOfTextPane.setBackground(myShowErrorsFromClangdJBCheckBox.getBackground());
    Messages.configureMessagePaneUi(mySeeTheListOfTextPane, "<html><body bgcolor=" +
                                                            ColorUtil.toHtmlColor(myShowErrorsFromClangdJBCheckBox.getBackground()) +
                                                            ClangdBundle.message("clangd.configurable.link.to.diagnostics") + "</body></html>", null);
    mySeeTheListOfTextPane.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        // The target URL comes from the activated link's description, which for an HTML anchor is
        // its href text.
        BrowserUtil.browse(e.getDescription());
      }
    });

    myUseClangTidyViaJBCheckBox.setSelected(this.mySettings.isClangTidyViaClangd());

    myUseNavigationViaClangdCheckBox.setSelected(this.mySettings.isNavigationViaClangd());

    myUseParameterInfoViaClangdCheckBox.setSelected(this.mySettings.isParameterInfoViaClangd());

    myClangdCompletionType.setSelected(this.mySettings.getCompletionType() == ClangdSettings.CompletionType.Clangd);

    myClangdLookupNamespacesByDefault.setSelected(this.mySettings.isCompleteInNamespacesByDefault());
    // The namespace lookup option only matters for clangd completion. It starts enabled only when
    // that box is checked, and the listener below keeps the two in step.
    myClangdLookupNamespacesByDefault.setEnabled(myClangdCompletionType.isSelected());
    // A button ChangeListener fires on every model change, including press and rollover as well as
    // selection. The handler only recomputes the enabled state, so the extra calls do no harm.
    myClangdCompletionType.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        myClangdLookupNamespacesByDefault.setEnabled(myClangdCompletionType.isSelected());
      }
    });

    Runnable onShowErrorsStateChanged = () -> {
      // The third argument applies the enabled state recursively, so every child of the flags
      // editor follows the show-errors checkbox too.
      UIUtil.setEnabled(this.myClangFlagsEditor, this.myShowErrorsFromClangdJBCheckBox.isSelected(), true);
    };
    this.myShowErrorsFromClangdJBCheckBox.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        onShowErrorsStateChanged.run();
        // Triggers a rehighlight right away, before apply, and on every model change of this
        // checkbox, not only on selection.
        ClangdSettings.rehighlight();
      }
    });

    Runnable onClangdEnableStateChanged = () -> {
      // The overall clangd switch is read from stored settings, not from any control on this page.
      // The state is broadcast on the project message bus to TOPIC_UI listeners.
      boolean enableOptions = mySettings.isClangdEnabled();
      myProject.getMessageBus().syncPublisher(ClangdSettingsListener.TOPIC_UI).onClangdOnChanged(enableOptions);
      // Enabling the whole options panel recursively also re-enables the flags editor. Rerunning
      // the show-errors rule right after restores its dependency on that checkbox. When disabled,
      // everything stays off and nothing needs reapplying.
      UIUtil.setEnabled(this.myClangdOptionsPanel, enableOptions, true);
      if (enableOptions) {
        onShowErrorsStateChanged.run();
      }
    };
    // Runs once here to set the starting enabled state. No listener in this class calls it again.
    onClangdEnableStateChanged.run();

    myClangdVersionLabel.setCopyable(true);
    myClangdVersionLabel.setComponentStyle(UIUtil.ComponentStyle.SMALL);
    // Shows a placeholder until the asynchronous query below answers.
    myClangdVersionLabel.setText(ClangdBundle.message("configurable.clangTool.version.checking", TOOL_NAME));
    // The indicator is kept both locally for the callback and in the field for disposeUIResources.
    // Both refer to the same object, so cancelling through the field is seen by the callback.
    ProgressIndicator indicator = myProgressIndicator = new AbstractProgressIndicatorBase();
    indicator.start();

    // Asks the bundled clangd binary for its version off the UI thread. The result is passed back
    // to the Swing event thread through invokeLater before the label is touched.
    ClangUtils.getClangToolVersionAsync(ClangUtils.ClangTool.Clangd,
                                        ClangUtils.getBuiltinClangToolPath(ClangUtils.ClangTool.Clangd).getPath())
      .thenAccept(output -> SwingUtilities.invokeLater(() -> {
        // If the page was closed and the indicator cancelled, checkCanceled throws here, so a
        // disposed label is never updated.
        indicator.checkCanceled();
        // Null or empty output gives a null matcher, which the formatter turns into the
        // unable-to-check message.
        Matcher matcher = StringUtil.isNotEmpty(output) ? ClangUtils.VERSION_PATTERN.matcher(output) : null;
        myClangdVersionLabel.setText(getPrettyVersionAndRevisionText(matcher));
      }));
  }

  @NlsContexts.Label
  private static String getPrettyVersionAndRevisionText(@Nullable Matcher matcher) {
    // matches() requires the whole output to fit VERSION_PATTERN, so partial or extra output also
    // falls through to the unable-to-check text. Group 1 always feeds the first line, and group 2
    // is not used.
    if (matcher != null && matcher.matches()) {
      Application application = ApplicationManager.getApplication();
      // The version line always ends with a line break, even when no revision lines follow it.
      HtmlBuilder version = new HtmlBuilder().append(ClangdBundle.message(
        "configurable.clangTool.version",
        TOOL_NAME,
        matcher.group(1)
      )).br();

      // Group 3 appears only in internal or EAP builds, and only when the pattern captured it.
      if (application.isInternal() || application.isEAP()) {
        String clionRevision = matcher.group(3);
        if (clionRevision != null) {
          version = version.append(ClangdBundle.message("configurable.clangTool.revision.internal", clionRevision)).br();
        }
      }

      // Group 4 is shown in every build when present, and adds no trailing break. With groups 3
      // and 4 both null, the result is just the version line and a break inside an HTML body.
      String llvmRevision = matcher.group(4);
      if (llvmRevision != null) {
        version = version.append(ClangdBundle.message("configurable.clangTool.revision", llvmRevision));
      }

      return version.wrapWithHtmlBody().toString();
    }

    return ClangdBundle.message("configurable.clangTool.version.unable.check", TOOL_NAME);
  }

  public void disposeUIResources() {
    // Cancels only a running indicator. The pending callback then stops at checkCanceled instead
    // of writing to the label after the page is gone.
    if (myProgressIndicator != null && myProgressIndicator.isRunning()) {
      myProgressIndicator.cancel();
      myProgressIndicator = null;
    }
  }

  private JBLabel createCLionInspectionsHint() {
    // Resolves the profile by the name the inspection manager reports as current. The cast assumes
    // the project's InspectionManager extends InspectionManagerBase.
    String currentProfile = ((InspectionManagerBase) InspectionManager.getInstance(myProject)).getCurrentProfile();
    ProjectInspectionProfileManager profileManager = ProjectInspectionProfileManager.getInstance(myProject);
    InspectionProfileImpl profile = profileManager.getProfile(currentProfile);
    List<String> inspectionNames = CLionClangTidyInspectionNameProvider.getAllRegisteredInspectionNames(myProject, profile);
    // Sorting gives a stable alphabetical list. For example, names b and a become "a<br/>b", so
    // each inspection appears on its own line in the help popup.
    inspectionNames = ContainerUtil.sorted(inspectionNames);
    String inspectionsToEnable = StringUtil.join(inspectionNames, "<br/>");
    return ContextHelpLabel.create(ClangdBundle.message("language.cpp.clangd.will.enable.clion.inspections", inspectionsToEnable));
  }

  private void $$$setupUI$$$() {
    // Root grid has two rows. Row 0 holds an empty panel, and row 1 holds the options panel with
    // an indent of 2.
    myRootPanel = new JPanel();
    myRootPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel = new JPanel();
    // Options grid of eight rows, in order: errors, clang-tidy, navigation, completion, a
    // horizontal spacer, parameter info, the version label, and a vertical spacer in row 7 that
    // takes up any spare height.
    myClangdOptionsPanel.setLayout(new GridLayoutManager(8, 1, new Insets(0, 0, 0, 0), -1, -1));
    myRootPanel.add(myClangdOptionsPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                              GridConstraints.FILL_BOTH,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                              GridConstraints.SIZEPOLICY_CAN_GROW,
                                                              GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                              GridConstraints.SIZEPOLICY_CAN_GROW,
                                                              null, null, null, 2, false));
    myClangErrorsAndWarningsPanel = new JPanel();
    // Errors group: row 0 holds the controls, and row 1 is a spacer that pushes them to the top.
    myClangErrorsAndWarningsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangErrorsAndWarningsPanel, new GridConstraints(0, 0, 1, 1,
                                                                                GridConstraints.ANCHOR_CENTER,
                                                                                GridConstraints.FILL_BOTH,
                                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                                GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                                GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                                null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    myClangErrorsAndWarningsPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                   GridConstraints.FILL_VERTICAL,
                                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                   GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                   null, null, null, 0, false));
    final JPanel panel1 = new JPanel();
    // Two by two grid. Row 0 has the checkbox-and-link strip plus a filler of at least 14 by 25.
    // Row 1 has the flags editor spanning both columns with a fixed height.
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    myClangErrorsAndWarningsPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                  GridConstraints.FILL_BOTH,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                  GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                  GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                  null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_WANT_GROW,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            null, new Dimension(14, 25), null, 0, false));
    panel1.add(myClangFlagsEditor, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
                                                       GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                       GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_FIXED,
                                                       null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    // Horizontal gap 0 keeps the link text directly after the checkbox label.
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 0, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                           GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           null, null, null, 0, false));
    myShowErrorsFromClangdJBCheckBox = new JBCheckBox();
    myShowErrorsFromClangdJBCheckBox.setHorizontalTextPosition(SwingConstants.TRAILING);
    myShowErrorsFromClangdJBCheckBox.setMargin(new Insets(0, 10, 0, 0));
    // Starts unchecked. initializeUI later sets the real value from settings.
    myShowErrorsFromClangdJBCheckBox.setSelected(false);
    loadButtonText(myShowErrorsFromClangdJBCheckBox, ClangdBundle.message("language.cpp.clangd.show.errors.warnings"));
    // A fixed preferred size of 230 by 25 reserves room for the label so the link next to it does
    // not shift.
    panel2.add(myShowErrorsFromClangdJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                     GridConstraints.FILL_NONE,
                                                                     GridConstraints.SIZEPOLICY_FIXED,
                                                                     GridConstraints.SIZEPOLICY_FIXED,
                                                                     null, new Dimension(230, 25), null, 0, false));
    mySeeTheListOfTextPane = new JTextPane();
    mySeeTheListOfTextPane.setContentType("text/plain");
    mySeeTheListOfTextPane.setEditable(false);
    mySeeTheListOfTextPane.setEnabled(true);
    mySeeTheListOfTextPane.setMargin(new Insets(0, 0, 0, 0));
    // Placeholder content only, replaced with HTML in initializeUI.
    mySeeTheListOfTextPane.setText("text");
    panel2.add(mySeeTheListOfTextPane, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                                                           GridConstraints.FILL_NONE,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                           GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_FIXED,
                                                           null, null, null, 1, false));
    myClangTidyPanel = new JPanel();
    // Clang-tidy group: the checkbox in column 0, the help hint in column 1 and a growing spacer
    // in column 2 keep both packed to the left, with a vertical spacer below.
    myClangTidyPanel.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangTidyPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                   GridConstraints.FILL_BOTH,
                                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                   GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                   GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                   GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                   null, null, null, 0, false));
    myUseClangTidyViaJBCheckBox = new JBCheckBox();
    myUseClangTidyViaJBCheckBox.setMargin(new Insets(4, 10, 4, 4));
    loadButtonText(myUseClangTidyViaJBCheckBox, ClangdBundle.message("language.cpp.clangd.use.clang.tidy"));
    myClangTidyPanel.add(myUseClangTidyViaJBCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                                                                          GridConstraints.FILL_NONE,
                                                                          GridConstraints.SIZEPOLICY_FIXED,
                                                                          GridConstraints.SIZEPOLICY_FIXED,
                                                                          null, null, null, 0, false));
    final Spacer spacer3 = new Spacer();
    myClangTidyPanel.add(spacer3, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                      GridConstraints.FILL_HORIZONTAL,
                                                      GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                      null, null, null, 0, false));
    final Spacer spacer4 = new Spacer();
    myClangTidyPanel.add(spacer4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                      GridConstraints.FILL_VERTICAL,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                      GridConstraints.SIZEPOLICY_WANT_GROW,
                                                      null, null, null, 0, false));
    // Clears the label's visible text and keeps the help description set when it was created in
    // createCLionInspectionsHint.
    myEnabledCLionInspectionsHint.setText("");
    myClangTidyPanel.add(myEnabledCLionInspectionsHint, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                            GridConstraints.FILL_NONE,
                                                                            GridConstraints.SIZEPOLICY_FIXED,
                                                                            GridConstraints.SIZEPOLICY_FIXED,
                                                                            null, null, null, 0, false));
    myClangNavigationPanel = new JPanel();
    // Navigation group: the checkbox in the top-left cell, with horizontal and vertical spacers
    // holding it there.
    myClangNavigationPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangNavigationPanel, new GridConstraints(2, 0, 1, 1,
                                                                         GridConstraints.ANCHOR_CENTER,
                                                                         GridConstraints.FILL_BOTH,
                                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                         GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                         GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                         null, null, null, 0, false));
    myUseNavigationViaClangdCheckBox = new JBCheckBox();
    loadButtonText(myUseNavigationViaClangdCheckBox, ClangdBundle.message("language.cpp.clangd.use.navigation"));
    myClangNavigationPanel.add(myUseNavigationViaClangdCheckBox, new GridConstraints(0, 0, 1, 1,
                                                                                     GridConstraints.ANCHOR_NORTHWEST,
                                                                                     GridConstraints.FILL_NONE,
                                                                                     GridConstraints.SIZEPOLICY_FIXED,
                                                                                     GridConstraints.SIZEPOLICY_FIXED,
                                                                                     null, null, null, 0, false));
    final Spacer spacer5 = new Spacer();
    myClangNavigationPanel.add(spacer5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                            GridConstraints.FILL_HORIZONTAL,
                                                            GridConstraints.SIZEPOLICY_WANT_GROW,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                            null, null, null, 0, false));
    final Spacer spacer6 = new Spacer();
    myClangNavigationPanel.add(spacer6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                            GridConstraints.FILL_VERTICAL,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                            GridConstraints.SIZEPOLICY_WANT_GROW,
                                                            null, null, null, 0, false));
    final Spacer spacer7 = new Spacer();
    myClangdOptionsPanel.add(spacer7, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                          GridConstraints.FILL_VERTICAL,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                          GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final Spacer spacer8 = new Spacer();
    myClangdOptionsPanel.add(spacer8, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                          GridConstraints.FILL_HORIZONTAL,
                                                          GridConstraints.SIZEPOLICY_WANT_GROW,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                          null, null, null, 0, false));
    myClangdCompletionPanel = new JPanel();
    // Completion group: the clangd completion checkbox in row 0 and the namespace lookup option
    // below it.
    myClangdCompletionPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangdCompletionPanel, new GridConstraints(3, 0, 1, 1,
                                                                          GridConstraints.ANCHOR_CENTER,
                                                                          GridConstraints.FILL_BOTH,
                                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                          GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                          GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                          null, null, null, 0, false));
    myClangdCompletionType = new JBCheckBox();
    loadButtonText(myClangdCompletionType, ClangdBundle.message("language.cpp.clangd.use.code.completion.via.clangd"));
    myClangdCompletionPanel.add(myClangdCompletionType, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
                                                                            GridConstraints.FILL_NONE,
                                                                            GridConstraints.SIZEPOLICY_FIXED,
                                                                            GridConstraints.SIZEPOLICY_FIXED,
                                                                            null, null, null, 0, false));
    myClangdLookupNamespacesByDefault = new JBCheckBox();
    loadButtonText(myClangdLookupNamespacesByDefault, ClangdBundle.message("language.cpp.clangd.lookup.completion.in.namespaces"));
    myClangdLookupNamespacesByDefault.setToolTipText(ClangdBundle.message("language.cpp.clangd.lookup.completion.in.namespaces.tooltip"));
    // An indent of 3 sets the namespace option under the completion checkbox to show that it
    // depends on it.
    myClangdCompletionPanel.add(myClangdLookupNamespacesByDefault,
                                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    null, null,
                                                    null, 3, false));
    myClangParameterInfoPanel = new JPanel();
    // Parameter info group, laid out like the navigation group.
    myClangParameterInfoPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    myClangdOptionsPanel.add(myClangParameterInfoPanel, new GridConstraints(5, 0, 1, 1,
                                                                            GridConstraints.ANCHOR_CENTER,
                                                                            GridConstraints.FILL_BOTH,
                                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                            GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK |
                                                                            GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                            null, null, null, 0, false));
    myUseParameterInfoViaClangdCheckBox = new JBCheckBox();
    loadButtonText(myUseParameterInfoViaClangdCheckBox, ClangdBundle.message("language.cpp.clangd.use.parameter.info"));
    myClangParameterInfoPanel.add(myUseParameterInfoViaClangdCheckBox,
                                  new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
                                                      GridConstraints.SIZEPOLICY_FIXED,
                                                      GridConstraints.SIZEPOLICY_FIXED,
                                                      null, null, null, 0, false));
    final Spacer spacer9 = new Spacer();
    myClangParameterInfoPanel.add(spacer9, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                               GridConstraints.FILL_HORIZONTAL,
                                                               GridConstraints.SIZEPOLICY_WANT_GROW,
                                                               GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                               null, null, null, 0, false));
    final Spacer spacer10 = new Spacer();
    myClangParameterInfoPanel.add(spacer10, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                                GridConstraints.FILL_VERTICAL,
                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                                GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                null, null, null, 0, false));
    myClangdVersionLabel = new JBLabel();
    // The version label sits in row 6 of the options panel. It is disabled together with the rest
    // whenever clangd is reported off.
    myClangdOptionsPanel.add(myClangdVersionLabel, new GridConstraints(6, 0, 1, 1,
                                                                       GridConstraints.ANCHOR_NORTHWEST,
                                                                       GridConstraints.FILL_NONE,
                                                                       GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                       GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                       null, null, null, 0, false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    // An empty one-cell panel that can only shrink, so it adds no space above the options panel.
    myRootPanel.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
  }

}
