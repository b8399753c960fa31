/*
 * Collects clangd data for the file in the action's context, in a form the user picks in a dialog,
 * and delivers it either as IDE error reports with attachments or as a ZIP saved to disk. The
 * action first needs a project, a current file and a confirmed dialog, then gets or starts the
 * language service. It builds the report under a progress indicator and sends it down one of three
 * delivery paths chosen from the dialog's answers. The delivery helpers are static and reuse one
 * ZIP builder.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileChooser.FileSaverDialog;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports.ClangReportUtils;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangdReportBugAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;

    VirtualFile curFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
    if (curFile == null) return;

    var dialog = new ClangdReportBugDialog(project);
    dialog.show();
    // Cancelling stops here, before the language service is started.
    if (!dialog.isOK()) return;

    // getOrStart may start the service; a null result is only logged and ends the action.
    ClangLanguageService service = ClangLanguageServiceProvider.getOrStart(project);
    if (service == null) {
      ClangUtils.LOG.warn("Failed to getOrStart() ClangLanguageService");
      return;
    }

    Map<String, String> report = CidrConcurrentUtilsKt.computeUnderProgress(
      ClangdBundle.message("clangd.report.bug.collecting.title"), project,
      () -> {
        try {
          return prepareReport(dialog.getSelectedOption(), service, curFile);
        }
        catch (IOException ioException) {
          ClangUtils.LOG.error(ioException);
          return null;
        }
      });

    if (report == null || report.isEmpty()) return;

    try {
      // Send-as-exception with AS_IS attaches one ZIP, send-as-exception with either preprocessed
      // option attaches each entry as text, and otherwise the ZIP is saved under a name ending in
      // "_report".
      if (dialog.getSendAsException() && dialog.getSelectedOption() == ClangdReportBugDialog.CollectOption.AS_IS) {
        reportZipAsException(project, report);
      }
      else if (dialog.getSendAsException()) {
        reportAsException(project, report);
      }
      else {
        saveZip(project, report, "_report");
      }
    }
    catch (IOException ioException) {
      ClangUtils.LOG.error(ioException);
    }
  }

  private static @NotNull Map<String, String> prepareReport(ClangdReportBugDialog.CollectOption opt, ClangLanguageService service, VirtualFile curFile) throws IOException {
    // The two preprocessed options make the same call and differ only in the boolean passed.
    return switch (opt) {
      // Only the current file's URL is passed, as a one-element list.
      case AS_IS -> ClangReportUtils.INSTANCE.prepareAsIsReport(service, Collections.singletonList(curFile.getUrl()));
      case PREPROCESSED -> ClangReportUtils.INSTANCE.preparePreprocessedReport(service, Collections.singletonList(curFile.getUrl()), false);
      case PREPROCESSED_AND_OBFUSCATED -> ClangReportUtils.INSTANCE.preparePreprocessedReport(service, Collections.singletonList(curFile.getUrl()), true);
    };
  }

  static void reportAsException(@NotNull Project project, @NotNull Map<String, String> file2Content) throws IOException {
    List<Attachment> attachments = new ArrayList<>();
    for (var item : file2Content.entrySet()) {
      // Each map key becomes an attachment name and its value the attachment text.
      attachments.add(new Attachment(item.getKey(), item.getValue()));
    }
    ClangUtils.LOG.error("Please, attach collected sources to the report", attachments.toArray(Attachment.EMPTY_ARRAY));
  }

  public static void reportZipAsException(@NotNull Project project, @NotNull Map<String, String> file2Content) throws IOException {
    // The whole map goes into one in-memory archive attached as "report.zip".
    var zipContent = ClangReportUtils.INSTANCE.makeZipArchive(file2Content);
    ClangUtils.LOG.error("Collected sources are placed into ZIP archive. Please, attach it to the report",
      new Attachment("report.zip", zipContent, "Collected sources in a .zip archive"));
  }

  public static void saveZip(@NotNull Project project, @NotNull Map<String, String> file2Content, @NotNull String fileSuffix) throws IOException {
    // The archive is built before the save dialog opens, so cancelling still pays for building it.
    byte[] zipContent = ClangReportUtils.INSTANCE.makeZipArchive(file2Content);
    File savePath = getSavePath(project, fileSuffix);
    // A cancelled save dialog gives null, and nothing is written.
    if (savePath != null)
      FileUtil.writeToFile(savePath, zipContent);
  }

  private static @Nullable File getSavePath(@NotNull Project project, @NotNull String fileSuffix) {
    // Fill-in default file name
    String sanitizedProjectName = project.getName().replaceAll("[^a-zA-Z0-9\\-_]", "_");

    // Save dialog
    FileSaverDialog fileChooser = FileChooserFactory
      .getInstance()
      .createSaveFileDialog(
        new FileSaverDescriptor(
          ClangdBundle.message("clangd.report.bug.save.title"),
          ClangdBundle.message("clangd.report.bug.save.description")
        ),
        project
      );
    VirtualFileWrapper saved = fileChooser.save(sanitizedProjectName + fileSuffix + ".zip");

    // save returns null when the user cancels the dialog.
    return (saved != null) ? saved.getFile() : null;
  }
}
