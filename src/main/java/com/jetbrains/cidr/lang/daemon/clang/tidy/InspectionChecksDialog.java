/*
 * Shows every clang-tidy check name in a checkbox tree grouped by
 * CommonClangTidyUtil.getGroupName, with each check's initial state read from an options string,
 * and on OK writes the user's choices back to a ClangTidyInspectionBase. Selecting a single check
 * puts its name on a 500 ms debounced queue, whose worker fetches the HTML description from the
 * provider and posts either that page or a placeholder into the left half of a splitter through
 * SwingUtilities.invokeLater. File links inside a description whose last two path parts look like
 * group/check become a tree selection, which queues that check's description in turn. On OK,
 * updateClangTidyConfiguration counts fully enabled, fully disabled and mixed groups and picks
 * either bulk group calls or per-group updates.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.google.common.html.HtmlEscapers;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.ActionToolbarPosition;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.NaturalComparator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeBase;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.JBColor;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.intellij.util.ui.update.DebouncedUpdates;
import com.intellij.util.ui.update.UpdateQueue;
import com.jetbrains.cidr.lang.daemon.ClangdBundle;
import com.jetbrains.cidr.lang.daemon.clang.ClangdCoroutineService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public class InspectionChecksDialog extends DialogWrapper {
    private final static Logger LOG = Logger.getInstance(InspectionChecksDialog.class);

    /**
     * Copied from the constructor argument and sorted naturally, so checks inside a group appear
     * in that order in the tree.
     */
    private final @NotNull List<String> myChecks;
    /**
     * Raw options string; getEnabledChecks splits it with CommonClangTidyUtil.getTrimmedOptions
     * and treats every check that isDisabled rejects as off.
     */
    private final @NotNull String myAvailableChecks;
    private final @NotNull ClangTidyInspectionBase myInspection;
    /**
     * Snapshot taken in the constructor, before the tree exists; it only seeds the checkbox state
     * of each check node.
     */
    private final @NotNull Set<String> myInitialEnabledChecks;
    private final @NotNull InspectionDescriptionProvider myDescriptionProvider;

    /**
     * Groups touched by any checkbox event, either directly or through one of their checks; the
     * set keeps each group once however often it is toggled, and is read only by the last branch
     * of updateClangTidyConfiguration.
     */
    private final @NotNull Set<CheckGroupTreeNode> myChangedGroupNodes = new HashSet<>();
    /**
     * Every group node in alphabetical order, filled by fillTreeWithData; its size is the total
     * that updateClangTidyConfiguration compares the enabled and disabled counts against.
     */
    private final @NotNull List<CheckGroupTreeNode> myAllGroupNodes = new ArrayList<>();

    /**
     * These three stay null when the provider has no HTML description at all, which makes
     * updateHtmlDescriptionPane return at once.
     */
    private @Nullable ClangTidyHtmlDescriptionPane myHtmlDescriptionEditorPane = null;
    private @Nullable JBLabel myDescriptionPlaceholder = null;
    private @Nullable JBSplitter mySplitter = null;
    private @Nullable CheckboxTree myTree;
    private final @Nullable Project myProject;
    /**
     * Carries the selected check name (or null for "nothing to show") to updateHtmlDescription.
     */
    private final @NotNull UpdateQueue<String> myHtmlUpdateQueue;

    public InspectionChecksDialog(@NotNull Collection<String> checks,
                                  @NotNull String availableChecks,
                                  @NlsContexts.DialogTitle String title,
                                  @NotNull ClangTidyInspectionBase inspection,
                                  @NotNull InspectionDescriptionProvider descriptionProvider,
                                  @Nullable Project project) {
        super(project, false);
        myChecks = new ArrayList<>(checks);
        myAvailableChecks = availableChecks;
        // Must run before getEnabledChecks, which iterates myChecks, and before the tree is built
        // from it.
        myChecks.sort(NaturalComparator.INSTANCE);
        myInspection = inspection;
        // Relies on myChecks and myAvailableChecks already being assigned above.
        myInitialEnabledChecks = getEnabledChecks();
        myDescriptionProvider = descriptionProvider;
        // Without an explicit project, the one in the current data context is used, and it may
        // still be null.
        myProject = project != null ? project : CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext());
        @NotNull CoroutineScope scope;
        if (myProject != null) {
            // A project-bound child scope; without a project a standalone supervisor scope on the
            // default dispatcher is created instead.
            scope = ClangdCoroutineService.getInstance(myProject).getChildScope("InspectionChecksDialog");
        }
        else {
            scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
        }
        // restartTimerOnAdd resets the 500 ms wait on each new selection, so quickly moving
        // through the tree only loads the last check; runLatest drops older queued names, and the
        // queue is cancelled when the dialog is disposed.
        myHtmlUpdateQueue =
            DebouncedUpdates.forScope(scope, "HTML Update", 500)
                .restartTimerOnAdd(true)
                .runLatest(checkName -> updateHtmlDescription(checkName))
                .cancelOnDispose(getDisposable());
        // init() calls createCenterPanel, whose tree listeners use myHtmlUpdateQueue, so the queue
        // has to exist before this call.
        init();
        setTitle(title);
    }

    private void updateHtmlDescription(@Nullable String checkName) {
        // Null or empty means a group, several rows or nothing is selected, so the generic
        // placeholder is shown.
        if (StringUtil.isEmpty(checkName)) {
            SwingUtilities.invokeLater(() -> showPlaceholder(ClangdBundle.message("clang.tidy.check.description.placeholder")));
            return;
        }
        try {
            // The loading text is posted before the fetch and the result after it; invokeLater
            // runs them in that order, so the result always replaces the loading text.
            SwingUtilities.invokeLater(() -> showPlaceholder(ClangdBundle.message("clang.tidy.check.description.loading")));
            // May be slow or throw; any exception falls through to the "not available" placeholder
            // below.
            String description = myDescriptionProvider.getHtmlDescription(checkName);
            SwingUtilities.invokeLater(() -> {
                // An empty description is shown as "not available" rather than as a blank page.
                if (StringUtil.isNotEmpty(description)) {
                    showHtmlDescription(description, checkName);
                } else {
                    showPlaceholder(ClangdBundle.message("clang.tidy.check.description.not.available"));
                }
            });
        }
        catch (Exception e) {
            LOG.warn("Failed to update HTML description", e);
            SwingUtilities.invokeLater(() -> {
                showPlaceholder(ClangdBundle.message("clang.tidy.check.description.not.available"));
            });
        }
    }

    /**
     * Does nothing before createCenterPanel has built the tree; the selection change fires the
     * tree's selection listener, which queues the description update.
     */
    public void selectInspection(@NotNull String checkName) {
        if (myTree == null) return;

        String groupName = CommonClangTidyUtil.getGroupName(checkName);
        for (CheckGroupTreeNode groupNode : myAllGroupNodes) {
            // Group nodes print their group name, so this finds the group of checkName and then
            // scans its children for the exact check text.
            if (groupNode.toString().equals(groupName)) {
                for (int i = 0; i < groupNode.getChildCount(); i++) {
                    TreeNode checkNode = groupNode.getChildAt(i);
                    if (checkNode.toString().equals(checkName)) {
                        TreeModel model = myTree.getModel();
                        // A path to the root can only be built when the model is a
                        // DefaultTreeModel; otherwise nothing is selected.
                        if (model instanceof DefaultTreeModel) {
                            TreeNode[] pathToRoot = ((DefaultTreeModel) model).getPathToRoot(checkNode);
                            TreePath treePath = new TreePath(pathToRoot);
                            myTree.setSelectionPaths(new TreePath[]{treePath});
                            myTree.scrollPathToVisible(treePath);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        myTree = createChecksTree();
        JComponent decorator = createToolbarDecorator(myTree);
        JComponent mainComponent;
        // Without any HTML description the dialog is just the tree with its toolbar and no
        // splitter.
        if (myDescriptionProvider.hasAnyHtmlDescription()) {
            createHtmlDescriptionPreviewPane();

            myDescriptionPlaceholder = createDescriptionPlaceholder();

            // Horizontal split with 60% on the left; the description or placeholder sits first and
            // the tree second.
            mySplitter = new JBSplitter(false, 0.6f);
            // The placeholder is shown first; showHtmlDescription and showPlaceholder later swap
            // this first component.
            mySplitter.setFirstComponent(myDescriptionPlaceholder);
            mySplitter.setSecondComponent(decorator);
            mainComponent = mySplitter;
        } else {
            mainComponent = decorator;
        }
        panel.add(mainComponent, BorderLayout.CENTER);
        // Adds the warning row only when .clang-tidy files may take precedence over these IDE
        // settings.
        if (isClangTidyFilesCanOverrideDefaultSettings()) {
            panel.add(createClangTidyFilesOverrideHint(), BorderLayout.SOUTH);
        }
        panel.setPreferredSize(getPreferredDialogDimension());
        return panel;
    }

    private void createHtmlDescriptionPreviewPane() {
        try {
            // The pane may be null when no extension supplies one; link clicks inside it go to
            // openDescriptionUrl.
            myHtmlDescriptionEditorPane = ClangTidyHtmlDescriptionPaneProvider.createPaneFromExtensions(this::openDescriptionUrl);
            if (myHtmlDescriptionEditorPane != null) {
                // Ties the pane's lifetime to the dialog so it is disposed when the dialog closes.
                Disposer.register(getDisposable(), myHtmlDescriptionEditorPane);
            }
        }
        catch (Exception e) {
            LOG.warn("Failed to create Clang-Tidy description pane", e);
            // A failed creation leaves the pane null, so the placeholder text becomes "preview not
            // supported" and previews are skipped.
            myHtmlDescriptionEditorPane = null;
        }
    }

    /**
     * Opens the url as another check's description if possible, otherwise in the browser.
     *
     * @param url to navigate to;
     * @return whether we handled input navigation.
     */
    private boolean openDescriptionUrl(@NotNull String url) {
        // Links that do not resolve to a known check fall back to the system browser.
        if (!tryNavigateToAnotherCheckDescription(url)) {
            BrowserUtil.browse(url);
        }
        // we always handled
        return true;
    }

    private boolean tryNavigateToAnotherCheckDescription(@NotNull final String url) {
        try {
            // support only file protocol
            if (!new URL(url).getProtocol().startsWith("file")) {
                return false;
            }

            List<String> urlParts = StringUtil.split(url, "/", true, true);
            if (urlParts.size() < 2) {
                return false;
            }

            String checkNameWithoutGroup = FileUtil.getNameWithoutExtension(urlParts.get(urlParts.size() - 1));
            String groupName = urlParts.get(urlParts.size() - 2);
            // For that example: "use-after-move.html" loses its extension and joins with the group
            // as "bugprone-use-after-move".
            String checkName = groupName + "-" + checkNameWithoutGroup;
            if (myDescriptionProvider.hasHtmlDescription(checkName)) {
                // Selection is posted to the Swing thread instead of being done inside the pane's
                // link handler.
                SwingUtilities.invokeLater(() -> {
                    selectInspection(checkName);
                });
                return true;
            }
        }
        catch (Exception e) {
            LOG.warn("Cannot navigate to bundled check-name page", e);
        }

        return false;
    }

    private @NotNull JBLabel createDescriptionPlaceholder() {
        // The text tells whether previews are possible at all, depending on whether the pane was
        // created.
        JBLabel placeholder = new JBLabel(ClangdBundle.message(myHtmlDescriptionEditorPane != null
                                                               ? "clang.tidy.check.description.placeholder"
                                                               : "clang.tidy.check.preview.not.supported"));
        placeholder.setHorizontalAlignment(SwingConstants.CENTER);
        placeholder.setVerticalAlignment(SwingConstants.CENTER);
        placeholder.setForeground(JBColor.GRAY);
        placeholder.setComponentStyle(UIUtil.ComponentStyle.SMALL);
        return placeholder;
    }

    @Override
    protected void doOKAction() {
        // Configuration is written before the superclass closes the dialog.
        updateClangTidyConfiguration();
        super.doOKAction();
    }

    private @NotNull Set<String> getEnabledChecks() {
        List<String> options = CommonClangTidyUtil.getTrimmedOptions(myAvailableChecks);
        Set<String> enabledNewChecks = new HashSet<>();
        for (String check : myChecks) {
            // Any check that isDisabled does not match counts as enabled.
            if (!CommonClangTidyUtil.isDisabled(options, check)) {
                enabledNewChecks.add(check);
            }
        }
        return enabledNewChecks;
    }

    private void updateClangTidyConfiguration() {
        List<String> disabledGroupNames = getDisabledGroupNames();
        // With N groups all fully disabled, one bulk call covers everything; with no groups at all
        // both lists are empty and this branch is taken with an empty list.
        if (disabledGroupNames.size() == myAllGroupNodes.size()) {
            myInspection.disableGroups(disabledGroupNames);
            return;
        }

        List<String> enabledGroupNames = getEnabledGroupNames();
        if (enabledGroupNames.size() == myAllGroupNodes.size()) {
            myInspection.enableGroups(enabledGroupNames);
            return;
        }

        List<CheckGroupTreeNode> groupNodesWithPartialState = getGroupNodesWithPartialState();

        // Integer half: with 10 groups, 6 disabled, 3 enabled and 1 mixed, 6 >= 5, so everything
        // is disabled, the 3 are re-enabled, and only the mixed group gets per-check updates.
        if (disabledGroupNames.size() >= myAllGroupNodes.size() / 2) {
            myInspection.disableGroups(getAllGroupNames());
            myInspection.enableGroups(enabledGroupNames);
            updateParticularGroupNodes(groupNodesWithPartialState);
            return;
        }

        // Mirror case: mostly enabled groups are handled by enabling everything and then disabling
        // the fully disabled ones.
        if (enabledGroupNames.size() >= myAllGroupNodes.size() / 2) {
            myInspection.enableGroups(getAllGroupNames());
            myInspection.disableGroups(disabledGroupNames);
            updateParticularGroupNodes(groupNodesWithPartialState);
            return;
        }

        // Neither side reaches half, for example 10 groups with 2 enabled, 2 disabled and 6 mixed,
        // so only groups the user actually toggled are written.
        updateParticularGroupNodes(myChangedGroupNodes);
    }

    private void updateParticularGroupNodes(@NotNull Collection<CheckGroupTreeNode> groupNodes) {
        for (CheckGroupTreeNode groupNode : groupNodes) {
            // Each group gets exactly one call: whole-group disable, whole-group enable, or a map
            // of per-check states for a mixed group.
            if (groupNode.allChecksDisabled()) {
                myInspection.disableAllChecksInGroup(groupNode.toString());
                continue;
            }

            if (groupNode.allChecksEnabled()) {
                myInspection.enableAllChecksInGroup(groupNode.toString());
                continue;
            }

            // Passes check name to checked flag for every check in this group.
            CommonClangTidyUtil.modifyAllChecksWithSingleGroup(groupNode.getAllChecks(), myInspection);
        }
    }

    private @NotNull @Unmodifiable List<String> getAllGroupNames() {
        // A group node's text is its user object, the group name.
        return ContainerUtil.map(myAllGroupNodes, n -> n.toString());
    }

    private @NotNull @Unmodifiable List<String> getDisabledGroupNames() {
        return ContainerUtil.map(ContainerUtil.filter(myAllGroupNodes, n -> n.allChecksDisabled()), n -> n.toString());
    }

    private @NotNull @Unmodifiable List<String> getEnabledGroupNames() {
        return ContainerUtil.map(ContainerUtil.filter(myAllGroupNodes, n -> n.allChecksEnabled()), n -> n.toString());
    }

    private @NotNull @Unmodifiable List<CheckGroupTreeNode> getGroupNodesWithPartialState() {
        return ContainerUtil.filter(myAllGroupNodes, n -> n.isPartialState());
    }

    private CheckboxTree createChecksTree() {
        CheckedTreeNode rootNode = new CheckedTreeNode();
        // The four true flags propagate checkbox state both ways between a group and its checks.
        CheckboxTree tree = new CheckboxTree(createTreeCellRenderer(), rootNode, new CheckboxTree.CheckPolicy(true, true, true, true));
        tree.addCheckboxTreeListener(new CheckboxTreeListener() {
            @Override
            public void nodeStateChanged(@NotNull CheckedTreeNode node) {
                // Toggling a single check records its group; toggling a group records the group
                // itself; the root is never recorded.
                if (node instanceof CheckTreeNode && node.getParent() instanceof CheckGroupTreeNode) {
                    myChangedGroupNodes.add((CheckGroupTreeNode) node.getParent());
                } else if (node instanceof CheckGroupTreeNode) {
                    myChangedGroupNodes.add((CheckGroupTreeNode) node);
                }
            }
        });

        //add selection listeners for preview
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                updateHtmlDescriptionPane(tree);
            }
        });
        // The root is an unnamed container, so the groups appear as top-level rows.
        tree.setRootVisible(false);
        fillTreeWithData(rootNode);

        ((DefaultTreeModel)tree.getModel()).reload();
        // Speed search matches the displayed check or group name.
        TreeSpeedSearch.installOn(tree, true, path -> path.getLastPathComponent().toString());
        TreeUtil.expandAll(tree);
        return tree;
    }

    private void updateHtmlDescriptionPane(@NotNull CheckboxTree tree) {
        if (mySplitter == null || myDescriptionPlaceholder == null || myHtmlDescriptionEditorPane == null) {
            return;
        }


        // Only a single selected check gets a description; group rows and multi-selection queue
        // null, which shows the placeholder.
        if (tree.getSelectionPaths() != null && tree.getSelectionPaths().length == 1) {
            if (tree.getSelectionPaths()[0].getLastPathComponent() instanceof CheckTreeNode node) {
                myHtmlUpdateQueue.queue(node.toString());
            } else {
                myHtmlUpdateQueue.queue(null);
            }
        } else {
            myHtmlUpdateQueue.queue(null);
        }
    }

    private void showHtmlDescription(@NlsSafe String output, @NotNull String checkName) {
        // Only reachable when the splitter and pane were built, since updateHtmlDescriptionPane
        // returns early otherwise.
        assert myHtmlDescriptionEditorPane != null && mySplitter != null;

        myHtmlDescriptionEditorPane.loadHtml(output, checkName);
        // Replaces whatever placeholder was in the left half.
        mySplitter.setFirstComponent(myHtmlDescriptionEditorPane.getComponent());
    }

    private void showPlaceholder(@NlsContexts.Label @NotNull String placeholderText) {
        assert myDescriptionPlaceholder != null && mySplitter != null;

        myDescriptionPlaceholder.setText(placeholderText);
        mySplitter.setFirstComponent(myDescriptionPlaceholder);
    }

    private void fillTreeWithData(@NotNull CheckedTreeNode rootNode) {
        // TreeMap keeps group names sorted, and since myChecks is already sorted each group's list
        // keeps natural order.
        TreeMap<String, List<String>> checkGroups = new TreeMap<>();
        for (String check : myChecks) {
            String group = CommonClangTidyUtil.getGroupName(check);
            if (checkGroups.containsKey(group)) {
                checkGroups.get(group).add(check);
            }
            else {
                checkGroups.put(group, new SmartList<>(check));
            }
        }

        for (Map.Entry<String, List<String>> entry : checkGroups.entrySet()) {
            String group = entry.getKey();
            Collection<String> checks = entry.getValue();
            CheckGroupTreeNode groupNode = new CheckGroupTreeNode(group);
            for (String check : checks) {
                groupNode.add(new CheckTreeNode(myInitialEnabledChecks.contains(check), check));
            }
            // A group starts checked only when every check in it is enabled; a mixed group starts
            // unchecked.
            groupNode.setChecked(groupNode.allChecksEnabled());
            rootNode.add(groupNode);
            myAllGroupNodes.add(groupNode);
        }
    }

    private @NotNull CheckboxTree.CheckboxTreeCellRenderer createTreeCellRenderer() {
        return new CheckboxTree.CheckboxTreeCellRenderer() {
            @Override
            public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // The root carries no user object, so nothing is drawn for it; every other node
                // holds a String.
                Object userObject = ((CheckedTreeNode)value).getUserObject();
                if (userObject == null) return;
                String text = (String)userObject;

                setToolTipText(getTooltipText(text));
                getTextRenderer().append(text);
            }
        };
    }

    private @Nullable @NlsSafe String getTooltipText(@NotNull String checkName) {
        if (myDescriptionProvider.hasAnyHtmlDescription()) {
            // With an HTML preview available, tooltips are replaced by the description pane.
            return null; // use Preview instead
        }

        try {
            String tooltip = myDescriptionProvider.getTooltip(checkName);
            if (StringUtil.isEmpty(tooltip)) {
                return null;
            }
            // Escaped so that tooltip text is not rendered as HTML by Swing.
            return HtmlEscapers.htmlEscaper().escape(tooltip);
        } catch (Exception e) {
            LOG.warn("Failed to get tooltip", e);
            return null;
        }
    }

    private @NotNull Dimension getPreferredDialogDimension() {
        // The wider size leaves room for the splitter's description side.
        return myDescriptionProvider.hasAnyHtmlDescription() ? new Dimension(1200, 500) : new Dimension(450, 500);
    }

    private boolean isClangTidyFilesCanOverrideDefaultSettings() {
        if (!myInspection.isPreferClangTidyFilesOverIDESettings()) {
            return false;
        }

        if (myProject == null) {
            // Without a project there is no list of .clang-tidy files to inspect, so the hint is
            // shown whenever the inspection prefers those files.
            return true;
        }

        ClangTidyFilesState state = myProject.getService(ClangTidyFilesState.class);
        // The hint appears only when the project service knows at least one .clang-tidy file.
        return state != null && !state.getClangTidyFiles().isEmpty();
    }

    private static @NotNull JComponent createClangTidyFilesOverrideHint() {
        JBLabel hint = new JBLabel(AllIcons.General.Warning, SwingConstants.LEFT);
        hint.setText(ClangdBundle.message("clang.tidy.update.settings.override"));
        return hint;
    }

    private static @NotNull JComponent createToolbarDecorator(@NotNull CheckboxTreeBase tree) {
        ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(tree)
            .addExtraAction(new DumbAwareAction(IdeBundle.message("action.expand.all"), null, AllIcons.Actions.Expandall) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {
                    TreeUtil.expandAll(tree);
                }
            })
            .addExtraAction(new DumbAwareAction(IdeBundle.message("action.collapse.all"), null, AllIcons.Actions.Collapseall) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {
                    // Collapses the whole tree; the expand action beside it undoes this.
                    TreeUtil.collapseAll(tree, true, 0);
                }
            })
            .addExtraAction(new DumbAwareAction(IdeBundle.message("command.select.all"), null, AllIcons.Actions.Selectall) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {
                    checkTree(tree, true);
                }
            })
            .addExtraAction(new DumbAwareAction(IdeBundle.message("command.unselect.all"), null, AllIcons.Actions.Unselectall) {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {
                    checkTree(tree, false);
                }
            });
        return toolbarDecorator
            .setToolbarPosition(ActionToolbarPosition.RIGHT)
            .createPanel();
    }


    /**
     * Sets the state from the root; with the tree's propagating check policy this reaches every
     * group and check, and repaint refreshes the boxes.
     */
    private static void checkTree(CheckboxTreeBase tree, boolean checked) {
        CheckedTreeNode rootNode = (CheckedTreeNode) tree.getModel().getRoot();
        tree.setNodeState(rootNode, checked);
        tree.repaint();
    }

    /**
     * Group row whose children are CheckTreeNodes; the helpers below derive the group's state from
     * those children, not from the group's own checkbox.
     */
    private static class CheckGroupTreeNode extends CheckedTreeNode {
        CheckGroupTreeNode(@NotNull Object userObject) {
            super(userObject);
        }

        @NotNull
        Map<String, Boolean> getAllChecks() {
            Map<String, Boolean> checks = new HashMap<>();
            for (Enumeration<TreeNode> children = this.children(); children.hasMoreElements(); ) {
                TreeNode treeNode = children.nextElement();
                if (treeNode instanceof CheckTreeNode) {
                    CheckTreeNode node = (CheckTreeNode) treeNode;
                    checks.put(node.toString(), node.isChecked());
                }
            }
            return checks;
        }

        boolean isPartialState() {
            Set<Boolean> childrenValues = Collections.list(children()).stream()
                    .filter(n -> n instanceof CheckTreeNode)
                    .map(n -> ((CheckTreeNode) n).isChecked())
                    .collect(Collectors.toSet());
            // A set of both true and false means the group holds at least one enabled and one
            // disabled check.
            return childrenValues.size() == 2;
        }

        /**
         * True for a group without check children, just like allChecksDisabled, so an empty group
         * would count as both.
         */
        boolean allChecksEnabled() {
            for (Enumeration<TreeNode> children = this.children(); children.hasMoreElements(); ) {
                TreeNode treeNode = children.nextElement();
                if (treeNode instanceof CheckTreeNode) {
                    CheckTreeNode node = (CheckTreeNode) treeNode;
                    if (!node.isChecked()) {
                        return false;
                    }
                }
            }
            return true;
        }

        boolean allChecksDisabled() {
            for (Enumeration<TreeNode> children = this.children(); children.hasMoreElements(); ) {
                TreeNode treeNode = children.nextElement();
                if (treeNode instanceof CheckTreeNode) {
                    CheckTreeNode node = (CheckTreeNode) treeNode;
                    if (node.isChecked()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Leaf row for one check; its text is the full check name that selectInspection and the
     * description queue use.
     */
    private static class CheckTreeNode extends CheckedTreeNode {
        CheckTreeNode(boolean isChecked, @NotNull Object userObject) {
            super(userObject);
            setChecked(isChecked);
        }
    }
}
