/*
 * Keeps the Clang-Tidy inspection's settings: a clang-tidy checks string and a flag for
 * .clang-tidy files. The options panel and the enable and disable methods change them, and those
 * methods rewrite the string through CommonClangTidyUtil. For a batch run, getBatchExecutionConfig
 * puts the string, with the IDE's own checks added as off, into an execution config.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyAnnotatorExecutionConfig;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * The Clang-Tidy inspection: the clang-tidy checks the user turns on.
 */
public class ClangTidyInspection extends ClangTidyInspectionBase {
  /**
   * The checks use clang-tidy's glob syntax. -* first turns every check off, and the listed groups
   * then turn back on.
   */
  private @NotNull @NonNls String myClangTidyChecks = "-*,bugprone-*,modernize-*,performance-*,readability-*,cppcoreguidelines-*";
  private boolean myPreferClangTidyFilesOverIDESettings = true;

  public static @NotNull String getInspectionShortName() {
    // Builds a throwaway instance only to ask it for its short name.
    return new ClangTidyInspection().getShortName();
  }

  @Override
  public @Nls @NotNull String getDisplayName() {
    return ClangdBundle.message("inspection.clang.tidy.name");
  }

  @Override
  public @NotNull String getMessage(@NotNull String clangTidyMessage, boolean batch) {
    // Batch results show clang-tidy's message as it is. In the editor it goes into the bundle's
    // inspection.clang.tidy.message template.
    return batch ? clangTidyMessage : ClangdBundle.message("inspection.clang.tidy.message", clangTidyMessage);
  }

  @Override
  public boolean canBeDisabledByClangTidyCheckName(@NotNull VirtualFile file, @NotNull Project project) {
    // True only when ClangTidyFilesState finds no .clang-tidy file on the file's path.
    return !project.getService(ClangTidyFilesState.class).hasClangTidyFilesInPath(new File(file.getPath()));
  }

  @Override
  public boolean isPreferClangTidyFilesOverIDESettings() {
    return myPreferClangTidyFilesOverIDESettings;
  }

  @Override
  public @NotNull String getSuppressName(@NotNull String clangTidyCheckName) {
    return clangTidyCheckName;
  }

  public @NotNull @NonNls String getClangTidyChecks() {
    return myClangTidyChecks;
  }

  @Override
  public void enableCheck(@NotNull String check) {
    // Each of these four methods replaces the checks string with CommonClangTidyUtil's rewritten
    // copy.
    myClangTidyChecks = CommonClangTidyUtil.enableCheck(myClangTidyChecks, check);
  }

  @Override
  public void disableCheck(@NotNull String check) {
    myClangTidyChecks = CommonClangTidyUtil.disableCheck(myClangTidyChecks, check);
  }

  @Override
  public void enableAllChecksInGroup(@NotNull String group) {
    myClangTidyChecks = CommonClangTidyUtil.enableGroup(myClangTidyChecks, group);
  }

  @Override
  public void disableAllChecksInGroup(@NotNull String group) {
    myClangTidyChecks = CommonClangTidyUtil.disableGroup(myClangTidyChecks, group);
  }

  /**
   * The inspection's options: its checks, whether .clang-tidy files take precedence, and a button that edits the
   * checks' options in {@link ClangTidyChecksOptionsDialog}.
   */
  @Override
  public @NotNull JComponent createOptionsPanel() {
    JTextField checksField = new JTextField(myClangTidyChecks, 40);
    checksField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // Every change to the field writes the trimmed text straight to the setting, so leading
        // and trailing blanks are not kept.
        myClangTidyChecks = checksField.getText().trim();
      }
    });
    JPanel checksRow = new JPanel(new BorderLayout(5, 0));
    checksRow.add(new JLabel(ClangdBundle.message("label.list.checks.comma.separated")), BorderLayout.WEST);
    checksRow.add(checksField, BorderLayout.CENTER);

    JCheckBox preferBox = new JCheckBox(ClangdBundle.message("configurable.clangTidy.prefer.clang.tidy.files"),
                                        myPreferClangTidyFilesOverIDESettings);
    preferBox.addActionListener(e -> myPreferClangTidyFilesOverIDESettings = preferBox.isSelected());

    JButton optionsButton = new JButton(ClangdBundle.message("configurable.clangTidy.checks.options.button"));
    optionsButton.addActionListener(e -> {
      // The project comes from the button's data context, and without one the dialog does not
      // open.
      Project project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(optionsButton));
      if (project == null) return;
      ClangTidyChecksOptionsDialog dialog = new ClangTidyChecksOptionsDialog(optionsButton, getClangTidyCheckOptions(), project);
      if (dialog.showAndGet()) {
        // Only closing with OK stores the dialog's options, as a new list. Cancelling leaves them
        // unchanged.
        setClangTidyCheckOptions(new ArrayList<>(dialog.getResultCheckOptions()));
      }
    });

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    for (JComponent component : new JComponent[]{checksRow, preferBox, optionsButton}) {
      // BoxLayout lines up children by their alignmentX, so all three are set to the left edge.
      component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      panel.add(component);
    }
    return panel;
  }

  @Override
  protected @Nullable ClangTidyAnnotatorExecutionConfig getBatchExecutionConfig(@NotNull VirtualFile file,
                                                                               @NotNull GlobalInspectionContext context) {
    // Adds -clion-* to the user's checks so that the IDE's own checks stay off in batch runs, even
    // under a pattern such as * that would match them.
    return new ClangTidyAnnotatorExecutionConfig(this, CommonClangTidyUtil.concatClangTidyChecks(myClangTidyChecks, "-clion-*"));
  }
}
