/*
 * Helpers for running clang-tidy from the IDE. They locate the executable, preferring a
 * user-configured path over the bundled one, and write the YAML virtual-file overlay and
 * single-entry JSON compilation database the tool reads. They also look up inspection tools in the
 * project's current inspection profile and edit comma-separated check lists. The check-list
 * editors first strip conflicting entries and then append a new entry only when `isDisabled`,
 * which scans left to right so the last matching entry wins, says one is still needed. All static
 * fields are final and set when the class initializes.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy;

import com.google.gson.stream.JsonWriter;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.InspectionManagerBase;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.ProjectInspectionProfileManager;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.PluginUtils;
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangTidyFilesState;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection;
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase;
import com.jetbrains.cidr.lang.inspections.ClazyInspection;
import com.jetbrains.cidr.lang.inspections.MisraInspection;
import com.jetbrains.cidr.lang.inspections.OurClangTidyInspection;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.settings.NamingConventionStyle;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;
import org.yaml.snakeyaml.Yaml;

public final class CommonClangTidyUtil {

  @NlsSafe
  public static final String TOOL_NAME = "Clang-Tidy";

  /**
   * The lazy prefix stops at the first place a "digits.digits" run begins, with an optional third
   * part. DOTALL lets the trailing `.*` span newlines in multi-line text. For "clang-tidy version
   * 17.0.1\nTarget: x", group 1 is "17.0.1".
   */
  public static final Pattern CLANG_TIDY_VERSION_PATTERN = Pattern.compile("^.*?([\\d]+\\.[\\d]+\\.?[\\d]*).*", Pattern.DOTALL);

  @NlsSafe
  public static final String CLANG_TIDY_BASE_WEB_PAGE = "https://clang.llvm.org/extra/clang-tidy";

  @NlsSafe
  public static final String CLANG_TIDY_HOW_TO_USE_WEB_PAGE = CLANG_TIDY_BASE_WEB_PAGE + "/#using-clang-tidy";

  @NlsSafe
  public static final String CLANG_TIDY_CHECKS_WEB_PAGE = CLANG_TIDY_BASE_WEB_PAGE + "/checks";

  // clang-tidy has documentation pages only for some "clang-analyzer" checks, these are listed here
  private static final HashSet<@NlsSafe String> clangAnalyzerChecksWithDocumentation = ContainerUtil.newHashSet(
    "clang-analyzer-core.DynamicTypePropagation",
    "clang-analyzer-core.uninitialized.CapturedBlockVariable",
    "clang-analyzer-cplusplus.InnerPointer",
    "clang-analyzer-nullability.NullableReturnedFromNonnull",
    "clang-analyzer-optin.osx.OSObjectCStyleCast",
    "clang-analyzer-optin.performance.GCDAntipattern",
    "clang-analyzer-optin.performance.Padding",
    "clang-analyzer-optin.portability.UnixAPI",
    "clang-analyzer-osx.MIG",
    "clang-analyzer-osx.NumberObjectConversion",
    "clang-analyzer-osx.OSObjectRetainCount",
    "clang-analyzer-osx.ObjCProperty",
    "clang-analyzer-osx.cocoa.AutoreleaseWrite",
    "clang-analyzer-osx.cocoa.Loops",
    "clang-analyzer-osx.cocoa.MissingSuperCall",
    "clang-analyzer-osx.cocoa.NonNilReturnValue",
    "clang-analyzer-osx.cocoa.RunLoopAutoreleaseLeak",
    "clang-analyzer-valist.CopyToSelf",
    "clang-analyzer-valist.Uninitialized",
    "clang-analyzer-valist.Unterminated"
  );

  /**
   * Filled once, when the class initializes, by a double-brace anonymous list. Its contents depend
   * on which IDE product is present at that moment, and it is wrapped unmodifiable because every
   * caller gets this same instance.
   */
  private static final List<FileExtensionPair> defaultFileExtensions =
    Collections.unmodifiableList(new ArrayList<>(3) {{
      if (PluginUtils.hasAppCode()) {
        add(new FileExtensionPair("mm", "h", NamingConventionStyle.NONE));
      }
      add(new FileExtensionPair("cpp", "h", NamingConventionStyle.NONE));
      add(new FileExtensionPair("c", "h", NamingConventionStyle.NONE));
      if (PluginUtils.hasCLion()) {
        add(new FileExtensionPair("cu", "cuh", NamingConventionStyle.NONE));
      }
    }});

  public static @NotNull List<FileExtensionPair> getDefaultFileExtensions() {
    return defaultFileExtensions;
  }

  /**
   * A configured external executable wins; otherwise the bundled tool is used.
   */
  public static @NotNull File getClangTidyPath() {
    File clangTidyPath = getCustomClangTidyPath();
    if (clangTidyPath == null) {
      clangTidyPath = getBuiltinClangTidyPath();
    }
    return clangTidyPath;
  }

  public static @Nullable File getCustomClangTidyPath() {
    // Settings are read inside a blocking read action. The result is null when settings are
    // unavailable, the external tool is switched off, or no path is stored; the stored path is not
    // checked for existence.
    return ReadAction.computeBlocking(() -> {
      ClangTidySettings settings = ClangTidySettings.getInstance();
      if (settings == null || !settings.getUseExternalClangTidy() || settings.getExternalClangTidyPath() == null) {
        return null;
      }
      return new File(settings.getExternalClangTidyPath());
    });
  }

  /**
   * Each overlay file that has a mapped source becomes one directory root named after the source's
   * parent, holding one file entry named like the source whose contents come from the overlay
   * file. Overlay files without a source are skipped. Example: source /p/a.cpp with overlay
   * /tmp/x.cpp gives root {name: /p, type: directory, contents: [{name: a.cpp, type: file,
   * external-contents: /tmp/x.cpp}]}.
   */
  public static @NotNull String generateVfsOverlay(@NotNull OverlayMapping mapping, @NotNull ClangUrlConverter urlConverter) {
    Map<String, Object> data = new HashMap<>();

    List<Map<String, Object>> roots = new ArrayList<>();
    for (File overlayFile : mapping.getOverlayFiles()) {
      File sourceFile = mapping.getSourceFile(overlayFile);
      if (sourceFile == null) {
        continue;
      }

      File parentDirectory = FileUtil.getParentFile(sourceFile);
      Map<String, Object> contents = Map.of("name", sourceFile.getName(), "type", "file", "external-contents",
                                            urlConverter.fixWslPathWhenRequired(overlayFile.getAbsolutePath()));
      // A source with no parent directory gets an empty root name; both paths go through the WSL
      // fix so they match the form the tool sees.
      roots.add(Map.of("name", parentDirectory != null ? urlConverter.fixWslPathWhenRequired(parentDirectory.getAbsolutePath()) : "",
                       "type", "directory", "contents", new Object[]{contents}));
    }

    data.put("version", "0");
    data.put("roots", roots.toArray());
    Yaml yaml = new Yaml();
    String content = yaml.dump(data);
    assert content != null;
    return content;
  }

  /**
   * Writes a JSON array holding exactly one compile command, with arguments ordered as executable,
   * options, then the input file last. Closing the JsonWriter at the end of the try block also
   * closes `outputWriter`, so callers must not write to it afterwards.
   */
  public static void writeCompilationDatabase(
    @NotNull Writer outputWriter,
    @NotNull String compilerExecutable,
    @NotNull String compilerWorkingDirectory,
    @NotNull List<String> compilerOptions,
    @NotNull String inputFile
  )
    throws IOException {
    try (JsonWriter writer = new JsonWriter(outputWriter)) {
      writer.beginArray();
      writer.beginObject();
      writer.name("directory").value(compilerWorkingDirectory);
      writer.name("arguments");
      writer.beginArray();
      writer.value(compilerExecutable);
      for (String option : compilerOptions) {
        writer.value(option);
      }
      writer.value(inputFile);
      writer.endArray();
      writer.name("file").value(inputFile);
      writer.endObject();
      writer.endArray();
    }
  }

  @NotNull
  public static File getBuiltinClangTidyPath() {
    // Only guarded by an assert; with assertions disabled a null bundled path would escape despite
    // the annotation.
    File result = ClangUtils.getBuiltinClangToolPath(ClangUtils.ClangTool.ClangTidy);
    assert result != null;
    return result;
  }

  public static boolean isToolEnabled(LocalInspectionTool inspectionTool, @Nullable PsiFile file,
                                      @NotNull Project project) {
    InspectionManager inspectionManager = InspectionManager.getInstance(project);
    // The cast requires the project's InspectionManager to be an InspectionManagerBase; the
    // current profile name then selects the profile whose enablement state is checked for this
    // file.
    String profileName = ((InspectionManagerBase)inspectionManager).getCurrentProfile();
    ProjectInspectionProfileManager profileManager = ProjectInspectionProfileManager.getInstance(project);
    InspectionProfileImpl profile = profileManager.getProfile(profileName);
    return profile.isToolEnabled(HighlightDisplayKey.find(inspectionTool.getID()), file);
  }

  /**
   * Wrappers are scanned from the full tool list, disabled ones included when `enabledOnly` is
   * false, and only tools that are OurClangTidyInspection instances are kept, in profile order.
   */
  public static @NotNull List<OurClangTidyInspection> getOurInspections(boolean enabledOnly, @NotNull PsiFile file,
                                                                        @NotNull Project project) {
    List<OurClangTidyInspection> ourTools = new ArrayList<>();

    List<InspectionToolWrapper<?, ?>> tools = findTools(enabledOnly, file, project);
    for (@SuppressWarnings("rawtypes") InspectionToolWrapper toolWrapper : tools) {
      if (toolWrapper == null) {
        continue;
      }
      if (toolWrapper.getTool() instanceof OurClangTidyInspection) {
        ourTools.add((OurClangTidyInspection)toolWrapper.getTool());
      }
    }
    return ourTools;
  }

  public static @Nullable MisraInspection getMisraInspection(@NotNull PsiFile file, @NotNull Project project) {
    InspectionProfileEntry tool = findTool(MisraInspection.Companion.getInspectionShortName(), false, file, project);
    return tool instanceof MisraInspection ? (MisraInspection)tool : null;
  }

  public static @Nullable ClangTidyInspection getClangTidyInspection(@Nullable PsiFile file, @NotNull Project project) {
    InspectionProfileEntry tool = findTool(ClangTidyInspection.getInspectionShortName(), false, file, project);
    return tool instanceof ClangTidyInspection ? (ClangTidyInspection)tool : null;
  }

  /**
   * Resolution order: an exact check-name match among the IDE's own inspections, whether enabled
   * or not; then the "clion-misra-" prefix maps to MISRA; then the "-Wclazy" or "clazy" prefix
   * maps to Clazy; anything else maps to the general clang-tidy inspection. Any branch may yield
   * null when the profile lacks that tool.
   */
  public static @Nullable ClangTidyInspectionBase findInspectionFromClangTidyDiagnostic(@NotNull ClangTidyDiagnostic diagnostic,
                                                                                        @NotNull PsiFile file, @NotNull Project project) {
    for (OurClangTidyInspection inspection : getOurInspections(false, file, project)) {
      if (inspection.getCheckName().equals(diagnostic.getDiagnosticName())) return inspection;
    }
    if (isMisraInspection(diagnostic)) {
      return getMisraInspection(file, project);
    }
    else if (isClazyInspection(diagnostic)) {
      return getClazyInspection(file, project);
    }
    else {
      return getClangTidyInspection(file, project);
    }
  }

  public static @Nullable ClazyInspection getClazyInspection(@Nullable PsiFile file, @NotNull Project project) {
    InspectionProfileEntry tool = findTool(ClazyInspection.getInspectionShortName(), false, file, project);
    return tool instanceof ClazyInspection ? (ClazyInspection)tool : null;
  }

  private static boolean isMisraInspection(@NotNull ClangTidyDiagnostic diagnostic) {
    return diagnostic.getDiagnosticName().startsWith("clion-misra-");
  }

  private static boolean isClazyInspection(@NotNull ClangTidyDiagnostic diagnostic) {
    return diagnostic.getDiagnosticName().startsWith("-Wclazy") || diagnostic.getDiagnosticName().startsWith("clazy");
  }

  @Nullable
  public static InspectionProfileEntry findTool(@NotNull String inspectionId, boolean enabledOnly, @Nullable PsiFile file, @NotNull Project project) {
    List<InspectionToolWrapper<?, ?>> tools = findTools(enabledOnly, file, project);
    for (@SuppressWarnings("rawtypes") InspectionToolWrapper toolWrapper : tools) {
      if (toolWrapper == null) {
        continue;
      }
      if (toolWrapper.getID().equals(inspectionId)) {
        return toolWrapper.getTool();
      }
    }
    return null;
  }

  @NotNull
  public static List<InspectionToolWrapper<?, ?>> findTools(boolean enabledOnly, @Nullable PsiFile file, @NotNull Project project) {
    InspectionManager inspectionManager = InspectionManager.getInstance(project);
    String profileName = ((InspectionManagerBase)inspectionManager).getCurrentProfile();
    ProjectInspectionProfileManager profileManager = ProjectInspectionProfileManager.getInstance(project);
    InspectionProfileImpl inspectionProfile = profileManager.getProfile(profileName);
    List<InspectionToolWrapper<?, ?>> tools = inspectionProfile.getInspectionTools(file);
    if (!enabledOnly) {
      return tools;
    }

    List<InspectionToolWrapper<?, ?>> result = new ArrayList<>();
    for (InspectionToolWrapper<?, ?> tool : tools) {
      if (tool == null) {
        continue;
      }
      if (inspectionProfile.isToolEnabled(HighlightDisplayKey.find(tool.getID()), file)) {
        result.add(tool);
      }
    }
    return result;
  }

  public static @NlsSafe @NotNull String getClangTidyConfig(@NlsSafe @NotNull String checks,
                                                            @NotNull List<ClangTidyCheckOption> checkOptions) {
    return ClangUtils.getClangTidyConfig(checks, checkOptions);
  }

  /**
   * Plain concatenation with no deduplication or conflict handling, e.g. "a,b" and "c" give
   * "a,b,c".
   */
  public static @NlsSafe @NotNull String concatClangTidyChecks(@NlsSafe @NotNull String checksA,
                                                               @NlsSafe @NotNull String checksB) {
    List<String> checksAList = StringUtil.split(checksA, ",");
    List<String> checksBList = StringUtil.split(checksB, ",");
    List<String> allChecks = ContainerUtil.concat(checksAList, checksBList);
    return StringUtil.join(allChecks, ",");
  }

  /**
   * Drops every entry that, read as a check name, the whole list marks as disabled. Example:
   * "-*,a" drops "-*" because that entry disables itself, keeps "a", and yields ["a"].
   */
  private static @NotNull @NlsSafe List<String> getEnabledChecks(@NlsSafe @NotNull String config) {
    List<String> options = getTrimmedOptions(config);
    options.removeIf(option -> isDisabled(options, option));
    return options;
  }

  /**
   * Reduces each config to its enabled entries before concatenating, e.g. "-*,a" and "b" give
   * "a,b".
   */
  public static @NlsSafe @NotNull String joinChecks(@NlsSafe @NotNull String configA,
                                                    @NlsSafe @NotNull String configB) {
    List<String> checksA = getEnabledChecks(configA);
    List<String> checksB = getEnabledChecks(configB);

    String checksAString = StringUtil.join(checksA, ",");
    String checksBString = StringUtil.join(checksB, ",");

    return concatClangTidyChecks(checksAString, checksBString);
  }

  /**
   * Explicit "-name" entries are removed first, and the bare name is appended only if a wildcard
   * still disables it. Example: "-*,-foo" becomes "-*", which still disables foo, so the result is
   * "-*,foo"; "*" stays "*".
   */
  public static @NotNull String enableCheck(@NotNull String currentOption, @NotNull String checkName) {
    List<String> options = getTrimmedOptions(currentOption);
    options.removeIf(option -> option.equals("-" + checkName));

    if (isDisabled(options, checkName)) {
      options.add(checkName);
    }

    return StringUtil.join(options, ",");
  }

  /**
   * Mirror of enableCheck. Example: "*,foo" becomes "*", under which foo is enabled, giving
   * "*,-foo"; "-*,foo" becomes "-*", which already disables it, giving "-*".
   */
  public static @NotNull String disableCheck(@NotNull String currentOption, @NotNull String checkName) {
    List<String> options = getTrimmedOptions(currentOption);
    options.removeIf(option -> option.equals(checkName));

    if (!isDisabled(options, checkName)) {
      options.add("-" + checkName);
    }

    return StringUtil.join(options, ",");
  }

  /**
   * The group comes from the first key in the map's iteration order, so all keys are expected to
   * share one group. The early return matters because `findFirst().get()` throws on an empty map.
   */
  public static void modifyAllChecksWithSingleGroup(@NotNull Map<String, Boolean> checksState, @NotNull ClangTidyInspectionBase inspection) {
    if (checksState.isEmpty()) return;
    String groupName = getGroupName(checksState.keySet().stream().findFirst().get());
    List<String> explicitlyEnabled = checksState.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toList();
    List<String> explicitlyDisabled = checksState.entrySet().stream().filter(e -> !e.getValue()).map(Map.Entry::getKey).toList();

    // Picks the shorter edit: with 1 enabled and 3 disabled, the group is disabled and one check
    // is re-enabled. Ties take this branch.
    if (explicitlyEnabled.size() <= explicitlyDisabled.size()) {
      inspection.disableAllChecksInGroup(groupName);
      for (String check : explicitlyEnabled) {
        inspection.enableCheck(check);
      }
    }
    else {
      inspection.enableAllChecksInGroup(groupName);
      for (String check : explicitlyDisabled) {
        inspection.disableCheck(check);
      }
    }
  }

  /**
   * The fixed prefixes are checked first because those names contain extra hyphens. Splitting
   * "clang-analyzer-core.X" would give "clang", and a MISRA name maps to its standard label
   * instead. Otherwise the text before the first hyphen is used, e.g. "bugprone-use-after-move"
   * gives "bugprone".
   */
  public static @NotNull String getGroupName(@NotNull String option) {
    if (option.startsWith("clang-analyzer")) {
      return "clang-analyzer";
    }
    else if (option.startsWith("clion-misra-c2012")) {
      return "C2012";
    }
    else if (option.startsWith("clion-misra-cpp2008")) {
      return "C++2008";
    }
    else if (option.startsWith("clion-misra-cpp2023")) {
      return "C++2023";
    }

    List<String> parts = StringUtil.split(option, "-");
    return !parts.isEmpty() ? parts.get(0) : "";
  }

  /**
   * Every entry, enabled or disabled, that begins with the group text is removed. "group-*" is
   * then appended only if the remaining list still disables the group. Example: "-*,-bugprone-foo"
   * with "bugprone" becomes "-*", then "-*,bugprone-*".
   */
  public static @NotNull String enableGroup(@NotNull String currentOption, @NotNull String groupName) {
    List<String> options = getTrimmedOptions(currentOption);
    options.removeIf(option -> option.startsWith(groupName) || (option.startsWith("-") && option.substring(1).startsWith(groupName)));
    if (isDisabled(options, groupName)) {
      options.add(groupName + "-*");
    }

    return StringUtil.join(options, ",");
  }

  /**
   * Example: "*,bugprone-foo" with "bugprone" becomes "*", which leaves the group enabled, so the
   * result is "*,-bugprone-*".
   */
  public static @NotNull String disableGroup(@NotNull String currentOption, @NotNull String groupName) {
    List<String> options = getTrimmedOptions(currentOption);
    options.removeIf(option -> option.startsWith(groupName) || (option.startsWith("-") && option.substring(1).startsWith(groupName)));
    if (!isDisabled(options, groupName)) {
      options.add("-" + groupName + "-*");
    }

    return StringUtil.join(options, ",");
  }

  /**
   * Example: "bugprone-use-after-move" gives "use-after-move". MISRA names keep their full text
   * because their label, such as "C2012", is not a textual prefix.
   */
  public static @NotNull String getCheckNameWithoutGroup(@NotNull String checkName) {
    String groupName = getGroupName(checkName) + "-";
    return checkName.startsWith(groupName) ? checkName.substring(groupName.length()) : checkName;
  }

  /**
   * Returns a fresh mutable ArrayList because callers remove and append entries in place.
   */
  public static List<String> getTrimmedOptions(@NotNull String configuration) {
    return new ArrayList<>(ContainerUtil.map(StringUtil.split(configuration, ","), String::trim));
  }

  /**
   * Starts as enabled, so an empty list disables nothing. "*" and "-*" reset the state for every
   * check, and later matching entries override earlier ones. Example: for
   * ["-*","bugprone-*","-bugprone-foo"], "bugprone-foo" is disabled while "bugprone-bar" is
   * enabled.
   */
  public static boolean isDisabled(@NotNull List<String> options, @NotNull String check) {
    boolean disabled = false;
    for (String currentOption : options) {
      if (currentOption.equals("*")) {
        disabled = false;
      }
      else if (currentOption.equals("-*")) {
        disabled = true;
      }
      else if (groupOrCheckEnabled(currentOption, check)) {
        disabled = false;
      }
      else if (groupOrCheckDisabled(currentOption, check)) {
        disabled = true;
      }
    }
    return disabled;
  }

  /**
   * Keys each option by its option name.
   */
  public static @NotNull @Unmodifiable Map<String, ClangTidyCheckOption> toCheckOptionsMap(@NotNull List<ClangTidyCheckOption> list) {
    return ContainerUtil.map2Map(list, option -> Pair.create(option.getOptionName(), option));
  }

  /**
   * Returns "" for analyzer checks without a known page, names without a hyphen, and empty group
   * or suffix parts. Example: "modernize-use-auto" gives the checks page plus
   * "/modernize/use-auto.html", and "clang-analyzer-core.DynamicTypePropagation" gives
   * ".../clang-analyzer/core.DynamicTypePropagation.html".
   */
  public static @NotNull String buildClangTidyHelpPage(@NotNull String checkName) {
    if (!hasDocumentationPage(checkName)) return "";

    List<String> parts = StringUtil.split(checkName, "-");
    if (parts.size() <= 1) return "";
    String groupName = getGroupName(checkName);

    if (StringUtil.isEmpty(groupName)) return "";

    String checkNameWithoutGroup = checkName.substring(groupName.length() + 1);

    if (StringUtil.isEmpty(checkNameWithoutGroup)) return "";
    // The documentation page for this check uses a different name than the check itself.
    if (groupName.equals("linuxkernel") && checkNameWithoutGroup.equals("must-check-errs")) {
      checkNameWithoutGroup = "must-use-errs";
    }

    return CLANG_TIDY_CHECKS_WEB_PAGE + "/" + groupName + "/" + checkNameWithoutGroup + ".html";
  }

  /**
   * Only an external executable has these IDE-specific flags removed, by exact match with order
   * kept. For the bundled tool the same list instance is returned untouched.
   */
  public static @NotNull List<String> filterSpecificCLionCommandLineOptions(@NotNull List<String> commandLineOptions) {
    if (!ClangTidySettings.getInstance().getUseExternalClangTidy()) return commandLineOptions;

    List<String> newCommandLineOptions = new ArrayList<>(commandLineOptions.size());
    HashSet<String> blacklistedOptions = ContainerUtil.newHashSet(
      "-ccc-no-implicit-pch-or-pth",
      "-clion-take-last-input",
      "-fclion-iar-compatibility",
      "-fclion-allow-iar-ext",
      "-fcpp20-module-map-file"
    );
    for (String option : commandLineOptions) {
      if (!blacklistedOptions.contains(option)) {
        newCommandLineOptions.add(option);
      }
    }
    return newCommandLineOptions;
  }

  /**
   * Matches by file name alone, so a config file in any directory counts.
   */
  public static boolean isClangTidyFile(@NotNull File file) {
    return file.getName().equals(".clang-tidy");
  }

  public static boolean isClangTidyFile(@NotNull VirtualFile file) {
    return file.getName().equals(".clang-tidy");
  }

  public static void dumpClangTidyFiles(@NotNull ClangTidyFilesState state, @NotNull Logger logger) {
    logger.debug("Clang-Tidy files in project: [" + StringUtil.join(state.getClangTidyFiles(), ",") + "]");
  }

  /**
   * Every check outside the static-analyzer family is assumed to have a page; analyzer checks need
   * an entry in the whitelist above.
   */
  private static boolean hasDocumentationPage(@NotNull String checkName) {
    if (!checkName.startsWith("clang-analyzer")) return true; // all but "clang-analyzer" (clang static analyzer) have help
    return clangAnalyzerChecksWithDocumentation.contains(checkName);
  }

  /**
   * True on an exact match or on a "prefix*" wildcard, e.g. "bugprone-*" matches "bugprone-foo".
   * The length test keeps a bare "*" out, since isDisabled handles that case itself.
   */
  private static boolean groupOrCheckEnabled(@NotNull String option, @NotNull String check) {
    return option.equals(check) || (option.length() > 1 && option.endsWith("*") && check.startsWith(option.substring(0, option.length() - 1)));
  }

  /**
   * A leading dash is required. For a wildcard, both the dash and star are stripped, so
   * "-bugprone-*" tests the prefix "bugprone-", and the length test excludes "-*". Otherwise the
   * text after the dash must equal the check.
   */
  private static boolean groupOrCheckDisabled(@NotNull String option, @NotNull String check) {
    if (!option.startsWith("-")) return false;
    if (option.endsWith("*")) {
      return option.length() > 2 && check.startsWith(option.substring(1, option.length() - 1));
    }
    else {
      return option.length() > 1 && check.equals(option.substring(1));
    }
  }
}
