/*
 * Shows clang-tidy check options in an editable two-column table of names and values, merging the
 * caller's options with defaults that a provider loads asynchronously. The constructor stores the
 * user options and builds the panel through init(); the completion callback then fills the default
 * map and rebuilds the rows. buildEditableOptions, the table model, the renderers and the toolbar
 * updaters all read the default map to decide whether a row is a built-in option and whether its
 * value differs. getResultCheckOptions returns only the rows that differ from the defaults.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.ui.AddEditRemovePanel;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.InplaceAddEditRemovePanel;
import com.intellij.ui.JBColor;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.tidy.ClangTidyCheckOptionsProvider;
import com.jetbrains.cidr.lang.daemon.clang.tidy.CommonClangTidyUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class ClangTidyChecksOptionsDialog extends DialogWrapper {
  /**
   * Caller's options keyed by name, copied into a mutable map so that Restore Defaults can clear
   * it.
   */
  @NotNull private final Map<String, ClangTidyCheckOption> myUserCheckOptionsMap;
  /**
   * Empty until the asynchronous load completes, so until then no row counts as a built-in option.
   */
  @NotNull private @Unmodifiable Map<String, ClangTidyCheckOption> myDefaultCheckOptionsMap;
  /**
   * Rows backing the table and read by the model and the renderer; the load callback replaces this
   * list.
   */
  @NotNull private List<ClangTidyCheckOption> myEditableCheckOptions;
  private AddEditRemovePanel<ClangTidyCheckOption> myTablePanel;

  public ClangTidyChecksOptionsDialog(@NotNull Component parent,
                                      @NotNull List<ClangTidyCheckOption> checkOptions,
                                      @NotNull Project project) {
    super(parent, false);
    myUserCheckOptionsMap = new HashMap<>(CommonClangTidyUtil.toCheckOptionsMap(checkOptions));
    myDefaultCheckOptionsMap = Collections.emptyMap();
    myEditableCheckOptions = ContainerUtil.emptyList();
    setTitle(ClangdBundle.message("configurable.clangTidy.checks.options.dialog.title"));
    // init() runs createCenterPanel, which assigns myTablePanel, so it must come before the
    // callback below uses the panel.
    init();

    var checkOptionsProvider = new ClangTidyCheckOptionsProvider(project, getDisposable());
    checkOptionsProvider.getAvailableOptionsAsync().whenComplete((options, ex) -> {
      myDefaultCheckOptionsMap = CommonClangTidyUtil.toCheckOptionsMap(options);
      myEditableCheckOptions = buildEditableOptions();
      // Stops the busy indicator set in createTable; on failure the empty-table text switches from
      // the loading message to the failure message instead of showing data.
      myTablePanel.getTable().setPaintBusy(false);
      if (ex != null) {
        myTablePanel.getEmptyText().setText(ClangdBundle.message("configurable.clangTidy.checks.options.load.fail"));
      } else {
        myTablePanel.setData(myEditableCheckOptions);
      }
    });
  }

  public @NotNull List<? extends ClangTidyCheckOption> getResultCheckOptions() {
    // Commits a cell that is still being edited so its value is part of the result.
    stopEdit();
    // Keeps custom options and options whose value differs from the default; for example, a
    // default of "3" edited back to "3" is dropped, while "4" is kept.
    return ContainerUtil.filter(myEditableCheckOptions, option ->
      !myDefaultCheckOptionsMap.containsKey(option.getOptionName()) ||
      !myDefaultCheckOptionsMap.get(option.getOptionName()).getOptionValue().equals(option.getOptionValue()));
  }

  private void stopEdit() {
    var cellEditor = myTablePanel.getTable().getCellEditor();
    if (cellEditor != null) {
      cellEditor.stopCellEditing();
    }
  }

  @Override
  protected void dispose() {
    super.dispose();
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    myTablePanel = createTable();
    myTablePanel.setPreferredSize(JBUI.size(800, 400));
    return myTablePanel;
  }

  /**
   * Each default name appears once, taking the user's value when one is set; user names with no
   * default are appended after them.
   */
  private @NotNull List<ClangTidyCheckOption> buildEditableOptions() {
    List<ClangTidyCheckOption> options = new ArrayList<>();

    // Add options with default values
    for (Map.Entry<String, ClangTidyCheckOption> entry : myDefaultCheckOptionsMap.entrySet()) {
      String optionName = entry.getKey();
      // Prefer the user's value over the default one
      if (myUserCheckOptionsMap.containsKey(entry.getKey())) {
        options.add(new ClangTidyCheckOption(optionName, myUserCheckOptionsMap.get(optionName).getOptionValue()));
      } else {
        options.add(new ClangTidyCheckOption(optionName, entry.getValue().getOptionValue()));
      }
    }

    // Add user custom settings
    for (Map.Entry<String, ClangTidyCheckOption> entry : myUserCheckOptionsMap.entrySet()) {
      if (!myDefaultCheckOptionsMap.containsKey(entry.getKey())) {
        options.add(new ClangTidyCheckOption(entry.getKey(), entry.getValue().getOptionValue()));
      }
    }

    // Sort options. Changed values are on top
    ContainerUtil.sort(options, (o1, o2) -> {
      if (isDefault(o1) != isDefault(o2)) {
        return Boolean.compare(isDefault(o1), isDefault(o2));
      } else {
        return o1.getOptionName().compareTo(o2.getOptionName());
      }
    });

    return options;
  }

  private @NotNull AddEditRemovePanel<ClangTidyCheckOption> createTable() {
    AddEditRemovePanel.TableModel<ClangTidyCheckOption> model =
      new AddEditRemovePanel.TableModel<>() {
        @Override
        public int getColumnCount() {
          return 2;
        }

        @Override
        public @NotNull String getColumnName(int columnIndex) {
          return columnIndex == 0 ? ClangdBundle.message("configurable.clangTidy.checks.options.option.column") :
                 ClangdBundle.message("configurable.clangTidy.checks.options.value.column");
        }

        @Override
        public Object getField(ClangTidyCheckOption o, int columnIndex) {
          return columnIndex == 0 ? o.getOptionName() : o.getOptionValue();
        }

        @Override
        public void setValue(Object aValue, ClangTidyCheckOption data, int columnIndex) {
          if (columnIndex == 0) {
            data.setOptionName(aValue.toString());
          } else {
            data.setOptionValue(aValue.toString());
          }
        }

        // Decides from the table's selected row rather than a row argument. The value column is
        // editable for any valid selection, but the name column only for custom options, so
        // default names cannot be renamed.
        @Override
        public boolean isEditable(int column) {
          int row = myTablePanel.getTable().getSelectedRow();
          if (row < 0 || row >= myEditableCheckOptions.size()) return false;
          return column != 0 || !myDefaultCheckOptionsMap.containsKey(myEditableCheckOptions.get(row).getOptionName());
        }
      };

    AddEditRemovePanel<ClangTidyCheckOption> tablePanel = new InplaceAddEditRemovePanel<>(model, myEditableCheckOptions) {
      @Override
      protected @NotNull ClangTidyCheckOption addItem() {
        return new ClangTidyCheckOption();
      }

      // After the base add selects the new row, scrolls it into view.
      @Override
      protected void doAdd() {
        super.doAdd();
        int selectedRow = getTable().getSelectedRow();
        if (selectedRow != -1) {
          getTable().scrollRectToVisible(new Rectangle(getTable().getCellRect(selectedRow, 0, true)));
        }
      }

      @Override
      protected @Nullable ClangTidyCheckOption editItem(ClangTidyCheckOption o) {
        return super.editItem(o);
      }

      @Override
      protected ToolbarDecorator createToolbarDecorator() {
        ToolbarDecorator toolbarDecorator = super.createToolbarDecorator();
        toolbarDecorator.addExtraAction(new AnAction(IdeBundle.message("button.restore.defaults"), null, AllIcons.General.Reset) {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e) {
            // Clears the user map before rebuilding, so every row falls back to its default value
            // and custom options disappear.
            myEditableCheckOptions.clear();
            myUserCheckOptionsMap.clear();
            myEditableCheckOptions.addAll(buildEditableOptions());
            myTablePanel.setData(myEditableCheckOptions);
          }
        });

        // Remove stays enabled only if every selected row is a custom option; any default or
        // out-of-range row disables it. With no selection the loop does not run and the result is
        // true.
        toolbarDecorator.setRemoveActionUpdater(e -> {
          List<ClangTidyCheckOption> data = getData();
          for (int selectedRow : getTable().getSelectedRows()) {
            if (selectedRow < 0 || selectedRow >= data.size()) return false;
            ClangTidyCheckOption checkOption = data.get(selectedRow);
            if (myDefaultCheckOptionsMap.containsKey(checkOption.getOptionName())) return false;
          }
          return true;
        });
        // Edit is enabled only when exactly one cell is selected and the model allows editing it.
        toolbarDecorator.setEditActionUpdater(
          e ->
            getTable().getSelectedRows().length == 1 &&
            getTable().getSelectedColumns().length == 1 &&
            getTable().isCellEditable(getTable().getSelectedRow(), getTable().getSelectedColumn())
        );
        return toolbarDecorator;
      }

      @Override
      protected boolean removeItem(ClangTidyCheckOption o) {
        return true;
      }

      @Override
      public boolean isUpDownSupported() {
        return true;
      }
    };

    tablePanel.getTable().setShowColumns(true);
    TableColumnModel columnModel = tablePanel.getTable().getColumnModel();
    columnModel.getColumn(0).setCellRenderer(createChangedCellRenderer());
    columnModel.getColumn(1).setCellRenderer(createRenderer(false));
    columnModel.getColumn(0).setHeaderRenderer(createRenderer(true));
    columnModel.getColumn(1).setHeaderRenderer(createRenderer(true));

    // Shows a busy indicator and a loading message until the load callback clears them.
    tablePanel.getTable().setPaintBusy(true);

    tablePanel.getEmptyText().setText(ClangdBundle.message("configurable.clangTidy.checks.options.loading.status"));

    // Installs type-to-search on the table.
    TableSpeedSearch speedSearch = TableSpeedSearch.installOn(tablePanel.getTable());
    speedSearch.setComparator(new SpeedSearchComparator(false));
    return tablePanel;
  }

  private boolean isDefault(@NotNull ClangTidyCheckOption option) {
    String optionName = option.getOptionName();
    String optionValue = option.getOptionValue();
    // A row counts as default only if its name has a default and the values are equal, so custom
    // options are never default.
    ClangTidyCheckOption defaultOption = myDefaultCheckOptionsMap.get(optionName);
    return defaultOption != null && defaultOption.getOptionValue().equals(optionValue);
  }

  private TableCellRenderer createChangedCellRenderer() {
    return new ColoredTableCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JTable table, @Nullable Object value, boolean selected, boolean hasFocus, int row, int column) {

        // Looks up the option by the row index directly in myEditableCheckOptions.
        ClangTidyCheckOption option = myEditableCheckOptions.get(row);

        @NlsSafe String name = value != null ? value.toString() : "";
        if (isDefault(option)) {
          append(name);
        }
        else {
          // Changed or custom options are shown in bold blue, and unchanged defaults in plain
          // text.
          append(name, new SimpleTextAttributes(Font.BOLD, JBColor.blue));
        }
      }
    };
  }

  @NotNull
  private static DefaultTableCellRenderer createRenderer(boolean isHeader) {
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    // Headers are centred and cell values are left-aligned.
    renderer.setHorizontalAlignment(isHeader ? SwingConstants.CENTER : SwingConstants.LEFT);
    return renderer;
  }
}
