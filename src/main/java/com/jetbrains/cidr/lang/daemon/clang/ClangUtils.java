/*
 * Turns a file's resolve configuration into the clangd compile command and holds the project-level
 * clangd switches, tool paths and logging helpers. getCompilationCommand is the main entry: it
 * builds the compilation info, and createCompilationCommand runs the compiler switches through a
 * fixed chain of filters and rewrites. It then adds target, language, CUDA and user flags and
 * caches the prepared preprocessor defines text. Project user-data keys let tests or callers force
 * features on or off ahead of the clangd settings. The rest of the file resolves bundled tool
 * paths, including the WSL copy location, and finds how many leading preamble lines a source file
 * has.
 */
package com.jetbrains.cidr.lang.daemon.clang;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.SystemInfoRt;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsChangeEvent;
import com.intellij.psi.codeStyle.CodeStyleSettingsListener;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.CidrLogService;
import com.jetbrains.cidr.CidrPathManager;
import com.jetbrains.cidr.PredefinedVariables;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.CUDALanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge;
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdCompilationCommand;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Cpp20ModulesContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Trustworthiness;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionCompileCommandParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import com.jetbrains.cidr.lang.inspections.ClangTidyCheckOption;
import com.jetbrains.cidr.lang.settings.FileExtensionPair;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.util.ClangdCommonUtil;
import com.jetbrains.cidr.lang.workspace.OCCompilerSettings;
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration;
import com.jetbrains.cidr.lang.workspace.OCResolveConfigurations;
import com.jetbrains.cidr.lang.workspace.OCWorkspaceInterner;
import com.jetbrains.cidr.lang.workspace.compiler.CUDAToolkitInfo;
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.ClangSwitchBuilder;
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerFeatures;
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind;
import com.jetbrains.cidr.lang.workspace.compiler.UnknownCompilerKind;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.lsp4j.jsonrpc.JsonRpcException;
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.Unmodifiable;
import org.jetbrains.annotations.VisibleForTesting;

public final class ClangUtils {
  /**
   * Name read first as a JVM system property and then as an environment variable by
   * getCustomClangdPath; the property wins when both are set.
   */
  @NonNls public static final String CLANGD_PATH = "CLANGD_PATH";
  @NonNls public static final String QT_CORE = "QtCore";
  /**
   * The two UNC spellings of a WSL path: getSystemIndependentUNCPrefix picks one by Windows
   * version, while the prefix checks below accept either.
   */
  @NonNls public static final String SYSTEM_INDEPENDENT_UNC_PREFIX = "//wsl$/";
  @NonNls public static final String SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX = "//wsl.localhost/";
  @NonNls public static final String DEFAULT_WSL_MNT_PATH = "/mnt/";
  public final static @NonNls String CLION_CUSTOM_CDB_NAME = "clion_compile_commands.json";
  /**
   * Group 1 is the dotted version; the optional parenthesized tail captures three more groups, and
   * getWslClangdDirPath keeps group 3, the last space-separated token before " based on LLVM".
   * DOTALL lets the trailing ".*" swallow multi-line tool output.
   */
  public final static Pattern VERSION_PATTERN = Pattern.compile(
    "clangd version ([\\d.]+)(?:git|svn)?(?: \\((.*) (.*) based on LLVM (.*) revision\\))?.*",
    Pattern.DOTALL
  );
  public static final String WSL_CLANGD_DIR_PARENT_PATH = "/tmp";
  /**
   * The clangd revision is appended straight after this path with no separator, so an empty
   * revision yields the bare base path.
   */
  public static final String WSL_CLANGD_DIR_BASE_PATH = "/tmp/clangd";

  /**
   * Outside unit tests the decision rests only on project trust; in tests the project must carry
   * CLANGD_ON set to exactly Boolean.TRUE, so a missing key means not allowed.
   */
  public static boolean isClangdAllowed(@NotNull Project project) {
    return !ApplicationManager.getApplication().isUnitTestMode() ? TrustedProjects.isProjectTrusted(project) :
      project.getUserData(CLANGD_ON) == Boolean.TRUE;
  }

  /**
   * Bundled LLVM tools; toString gives the executable file name, which getBuiltinClangToolPath
   * appends to "bin/".
   */
  public enum ClangTool {
    Clangd,
    ClangTidy,
    ClazyStandalone,
    LlvmSymbolizer;

    @Override
    public @NlsSafe @NotNull String toString() {
      final String toolName = switch (this) {
        case Clangd -> "clangd";
        case ClangTidy -> "clang-tidy";
        case ClazyStandalone -> "clazy-standalone";
        case LlvmSymbolizer -> "llvm-symbolizer";
      };
      // On Windows the name gets ".exe", so ClangTidy becomes "clang-tidy.exe" and the bundled
      // path becomes "bin/clang-tidy.exe".
      return (OS.CURRENT == OS.Windows) ? (toolName + ".exe") : toolName;
    }
  }

  public static final @NotNull Logger LOG = Logger.getInstance(ClangUtils.class.getName());

  /**
   * These three keys, when set on the project, replace macro-based detection of the architecture,
   * OS and environment parts of the --target triple.
   */
  public static final @NotNull Key<String> CLANGD_ARCHITECTURE = Key.create("CLANGD_ARCHITECTURE");
  public static final @NotNull Key<String> CLANGD_OS = Key.create("CLANGD_OS");
  public static final @NotNull Key<String> CLANGD_ENVIRONMENT = Key.create("CLANGD_ENVIRONMENT");

  /**
   * Used only when neither the compiler features nor the switches name a language standard; if
   * unset, the latest C standard is used.
   */
  public static final @NotNull Key<OCLanguageStandard> CLANGD_C_LANGUAGE_STANDARD = Key.create("CLANGD_C_LANGUAGE_STANDARD");

  /**
   * C++ (and CUDA) counterpart of the key above; if unset, the latest C++ standard is used.
   */
  public static final @NotNull Key<OCLanguageStandard> CLANGD_CXX_LANGUAGE_STANDARD = Key.create("CLANGD_CXX_LANGUAGE_STANDARD");

  /**
   * Empty until the bundled clangd reports a version matching VERSION_PATTERN; getWslClangdDirPath
   * fills it once and reuses it afterwards.
   */
  private static final @NotNull AtomicReference<String> clangdRevision = new AtomicReference<>("");

  /**
   * Options that take their path as the next argument; matched only by exact equality in
   * getPathOptInfo.
   */
  private static final @NonNls String[] ourPathOpts = new String[]{
    "--include-directory",
    "--include-directory-after",
    "--include-prefix",
    "--include-with-prefix",
    "--include-with-prefix-after",
    "--include-with-prefix-before",
    "--imacros",
    "--include",
    "-imacros",
    "-include",
    "-isysroot",
  };

  /**
   * Options whose path is glued to the option text; matched with startsWith in order, so the first
   * matching entry decides which prefix is cut off.
   */
  private static final @NonNls String[] ourPrefixPathOpts = new String[]{
    "-I",
    "--include-directory=",
    "-F",
    "-idirafter",
    "--include-directory-after=",
    "-iframework",
    "-iquote",
    "-isystem",
    "-iprefix",
    "--include-prefix=",
    "-iwithprefix",
    "--include-with-prefix-after=",
    "--include-with-prefix=",
    "-iwithprefixbefore",
    "--include-with-prefix-before=",
    "-isysroot",
    "-iwithsysroot",
    "-imacros",
    "--imacros=",
    "-include",
    "--include=",
    "-fmodule-map-file=",
    "-fcpp20-module-map-file=",
    "-fprebuilt-module-path="
  };

  /**
   * Drops defines that isBlacklistedPPDefine rejects; the remaining order is kept.
   */
  private static @NotNull @Unmodifiable List<String> filterPPDefines(@NotNull List<String> defines) {
    return ContainerUtil.filter(defines, define -> !isBlacklistedPPDefine(define));
  }

  /**
   * Plain substring tests, so any define whose text contains one of these pieces is dropped, not
   * only an exact definition of that name.
   */
  private static boolean isBlacklistedPPDefine(@NotNull String macro) {
    //Individual macro definitions
    return macro.contains(" __has_include") ||
           macro.contains(" __has_cpp_attribute") ||
           macro.contains("__BFLT16_DIG__");
  }

  /**
   * Splits on single spaces and double quotes; a quoted run becomes one argument without its
   * quotes. For `a "b c" d` the result is [a, b c, d]; empty pieces from repeated spaces are
   * skipped.
   */
  public static @NotNull List<String> splitCommandLine(@NotNull String commandLine) {
    ArrayList<String> args = new ArrayList<>();
    int argStart = 0;
    boolean inQuotes = false;

    for (int i = 0; i < commandLine.length(); ++i) {
      if (inQuotes) {
        // The closing quote ends the argument even if it is empty, so `""` gives an empty
        // argument, unlike blank unquoted pieces.
        if (commandLine.charAt(i) == '\"') {
          args.add(commandLine.substring(argStart, i));
          argStart = i + 1;
          inQuotes = false;
        }
      }
      else if (commandLine.charAt(i) == '\"') {
        argStart = i + 1;
        inQuotes = true;
      }
      else if (commandLine.charAt(i) == ' ') {
        // Text right after a closing quote up to the next space is emitted as a separate argument
        // here.
        String newArg = commandLine.substring(argStart, i);
        if (!StringUtil.isEmptyOrSpaces(newArg)) {
          args.add(newArg);
        }
        argStart = i + 1;
      }
    }

    // Emits the last argument when the line does not end with a space; an unclosed quote keeps its
    // text up to the end.
    if (argStart < commandLine.length()) {
      String newArg = commandLine.substring(argStart);
      if (!StringUtil.isEmptyOrSpaces(newArg)) {
        args.add(newArg);
      }
    }

    return args;
  }

  /**
   * Returns null when no resolve info is available; otherwise gathers compiler settings for the
   * resolved language and root file into one compilation info object.
   */
  private static @Nullable CLionCompilationInfo getCLionCompilationInfo(@NotNull Project project, @Nullable ResolveInfo resolveInfo) {
    if (resolveInfo == null) {
      return null;
    }
    OCResolveConfiguration configuration = resolveInfo.configuration;
    VirtualFile root = resolveInfo.root;
    OCLanguageKind languageKind = resolveInfo.languageKind;

    OCCompilerSettings compilerSettings = configuration.getCompilerSettings(languageKind, root);

    // Missing compiler data is replaced by placeholders (unknown compiler kind, a File named
    // "unknown", an empty working dir) so later steps need no null checks.
    OCCompilerKind compilerKind = compilerSettings.getCompilerKind() != null ? compilerSettings.getCompilerKind()
                                                                             : UnknownCompilerKind.INSTANCE;
    File compilerExecutable = compilerSettings.getCompilerExecutable() != null ? compilerSettings.getCompilerExecutable()
                                                                               : new File("unknown");
    File compilerWorkingDir = compilerSettings.getCompilerWorkingDir() != null ? compilerSettings.getCompilerWorkingDir() : new File("");
    List<HeadersSearchPath> headerPaths = compilerSettings.getHeadersSearchPaths();
    return new CLionCompilationInfo(project, configuration, compilerSettings, compilerKind,
                                    compilerExecutable, compilerWorkingDir, root, headerPaths, languageKind, resolveInfo.guessed);
  }

  /**
   * The configuration, root file and language picked for a file; guessed marks a configuration
   * chosen without an exact match, which lowers trust in getCompilationCommand.
   */
  public static class ResolveInfo {
    public final @NotNull OCResolveConfiguration configuration;
    public final @NotNull VirtualFile root;
    public final @NotNull OCLanguageKind languageKind;
    public final boolean guessed;

    public ResolveInfo(@NotNull OCResolveConfiguration configuration,
                       @NotNull VirtualFile root,
                       @NotNull OCLanguageKind kind,
                       boolean guessed) {
      this.configuration = configuration;
      this.root = root;
      this.languageKind = kind;
      this.guessed = guessed;
    }
  }

  /**
   * Prefers C++ search paths, then C, then the first non-empty list among all compiler settings;
   * returns an empty list if every one is empty.
   */
  private static @NotNull List<HeadersSearchPath> findHeadersSearchPaths(@NotNull OCResolveConfiguration config) {
    List<HeadersSearchPath> headersSearchPaths = config.getCompilerSettings(CLanguageKind.CPP).getHeadersSearchPaths();
    if (!headersSearchPaths.isEmpty()) {
      return headersSearchPaths;
    }
    headersSearchPaths = config.getCompilerSettings(CLanguageKind.C).getHeadersSearchPaths();
    if (!headersSearchPaths.isEmpty()) {
      return headersSearchPaths;
    }
    return config.getAllCompilerSettings()
      .map(it -> it.getHeadersSearchPaths())
      .filter(it -> !it.isEmpty())
      .findFirst()
      .orElse(Collections.emptyList());
  }

  private static @Nullable OCResolveConfiguration getAnyResolveConfiguration(@NotNull Project project) {
    return OCResolveConfigurations.findPreselectedOrAnyConfiguration(project);
  }

  /**
   * Null means the project has no resolve configuration at all, as opposed to an empty list for a
   * configuration without search paths.
   */
  public static @Nullable List<HeadersSearchPath> headerSearchPathsForProject(@NotNull Project project) {
    final OCResolveConfiguration config = getAnyResolveConfiguration(project);
    return config != null ? findHeadersSearchPaths(config) : null;
  }

  /**
   * ThisWithPath: the path is glued to the option ("-I/x"); NextWithPath: the path is the next
   * argument ("-include x"); NotAPathOpt: anything else.
   */
  public enum PathOptType {ThisWithPath, NextWithPath, NotAPathOpt}

  public static final class PathOptInfo {

    public final @NotNull PathOptType type;
    /**
     * For path options, the matched option text, so the path starts at opt.length(); for others,
     * the whole option.
     */
    public final @NlsSafe @NotNull String opt;

    public PathOptInfo(@NotNull PathOptType type, @NlsSafe @NotNull String opt) {
      this.type = type;
      this.opt = opt;
    }
  }

  @VisibleForTesting
  public static @NotNull PathOptType getPathOptType(@NotNull String option) {
    return getPathOptInfo(option).type;
  }

  public static @NotNull PathOptInfo getPathOptInfo(@NonNls @NotNull String option) {
    // "-I-" starts with "-I" and would be taken as a glued path option by the prefix scan below,
    // so it is excluded first.
    if (option.equals("-I-")) {
      return new PathOptInfo(PathOptType.NotAPathOpt, "-I-");
    }
    // Exact matches are tried before prefixes, so "-include" alone is NextWithPath while
    // "-includefoo.h" is ThisWithPath with opt "-include".
    for (String opt : ourPathOpts) {
      if (option.equals(opt)) {
        return new PathOptInfo(PathOptType.NextWithPath, opt);
      }
    }
    for (String opt : ourPrefixPathOpts) {
      if (option.startsWith(opt)) {
        return new PathOptInfo(PathOptType.ThisWithPath, opt);
      }
    }
    return new PathOptInfo(PathOptType.NotAPathOpt, option);
  }

  /**
   * Copies original into transformed, rewriting path arguments for the target file system: WSL
   * paths through the converter, otherwise native separators. The value after a NextWithPath
   * option is handled on the next loop turn.
   */
  private static void addPreparedCompilerOptions(@NotNull List<String> transformed,
                                                 @NotNull List<String> original,
                                                 ClangUrlConverter converter) {

    boolean nextIsPathOption = false;
    for (String option : original) {
      // This argument is the path belonging to the previous option, so it is converted as a whole
      // and not classified again.
      if (nextIsPathOption) {
        if (converter.isWslMode()) {
          option = converter.fixWslPathWhenRequired(option);
        }
        else {
          option = FileUtil.toSystemDependentName(option);
        }
        nextIsPathOption = false;
      }
      else if (option.startsWith("-std:")) {
        option = option.replaceFirst(":", "=");
      }
      else {
        final PathOptInfo optInfo = getPathOptInfo(option);
        switch (optInfo.type) {
          case ThisWithPath -> {
            if (converter.isWslMode()) {
              // Only the part after the option prefix is converted, so "-I/home/u/inc" keeps "-I"
              // and has just "/home/u/inc" rewritten.
              option = optInfo.opt + converter.fixWslPathWhenRequired(option.substring(optInfo.opt.length()));
            }
            else {
              option = FileUtil.toSystemDependentName(option);
            }
          }
          case NextWithPath -> nextIsPathOption = true;
          default -> {
          }
        }
      }
      transformed.add(option);
    }
  }

  /**
   * Builds the full clangd command for a file: either a generated command (tool flags, prepared
   * switches, macro file, optional C++20 module flags, "--", entry path) or a user-defined command
   * stored on the project. Returns null when no compilation info exists or building the command
   * fails with IOException.
   */
  public static @Nullable ClangdCompilationCommand getCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                         @NotNull Project project,
                                                                         @NotNull VirtualFile file,
                                                                         @NonNls @NotNull String pathToMacrosFile,
                                                                         @NotNull Cpp20ModulesContext cpp20Paths,
                                                                         @Nullable ResolveInfo resolveInfo,
                                                                         @Nullable OCWorkspaceInterner interner) {
    CLionCompilationInfo ccInfo = getCLionCompilationInfo(project, resolveInfo);
    if (ccInfo == null) {
      if (ClangDebugLevel.isWarnOrMore()) {
        CidrLogService.logOnce(Level.WARNING, "Failed to get or create compile command for file " + file.getPath());
      }
      return null;
    }

    // Trust starts at the default and is lowered for guessed configurations; a user-defined
    // command resets it to the default again.
    Trustworthiness trustworthiness = new Trustworthiness();

    if (ccInfo.isGuessed()) {
      trustworthiness = trustworthiness.with(2);
    }

    OCCompilerKind compKind = getCompilerKind(ccInfo);

    // Whether clangd uses predefined macros is chosen by registry flag, with a separate flag for
    // the MSVC compiler kind; the kind comes from getCompilerKind, so a CUDA host compiler kind
    // counts here.
    boolean usePredefines = compKind == MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines.msvc") ||
                            compKind != MSVCCompilerKind.INSTANCE && Registry.is("clion.clang.clangd.use.predefines");
    boolean useOnlyPredefines = Registry.is("clion.clang.clangd.use.predefines.only");

    ClangCompilationCommand clangCommand;
    try{
      clangCommand = createCompilationCommand(converter, file, ccInfo, false, usePredefines, useOnlyPredefines);
    }
    catch (IOException ex){
      LOG.error("Failed to get or create compile command for file " + file.getPath(), ex);
      return null;
    }

    String entryFileUri = converter.toUri(clangCommand.entryFile);
    List<String> compilerOptions = new ArrayList<>();

    // Map from file path to argument list filled by putCustomCommand; absent until the first
    // custom command is stored.
    Map<String, List<String>> userCompilationCommands = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    boolean isHeader = ClangdBridge.isHeaderFile(project, clangCommand.inputFile);
    boolean isWsl = converter.isWslMode();

    List<String> userDefinedCommand = null;
    if (userCompilationCommands != null) {
      userDefinedCommand = userCompilationCommands.get(clangCommand.inputFile.getPath());
      // Headers without their own entry fall back to the command stored under the special key
      // "UseThisCommandToParseHeaders".
      if (userDefinedCommand == null && isHeader) {
        userDefinedCommand = userCompilationCommands.get("UseThisCommandToParseHeaders");
      }
    }

    if (userDefinedCommand == null) {
      // The generated command starts with the compiler executable, then disables every standard
      // include and library search so that only the explicit paths added later are used.
      compilerOptions.add(FileUtil.toSystemDependentName(clangCommand.compilerExecutable));
      compilerOptions.add("-nostdinc");
      compilerOptions.add("-nostdlib");
      compilerOptions.add("-nocudalib");
      compilerOptions.add("-nostdlibinc");

      // use clang's builtin include directory
      if (Registry.is("clion.clang.clangd.use.builtin.includes")) {
        compilerOptions.add("-ibuiltininc");
      }
      compilerOptions.add("-ccc-no-implicit-pch-or-pth");
      // One define per IDE variable, each set to the IDE version with an L suffix: a variable V
      // becomes "-D__V__=<version>L".
      List<String> ideMacros = ContainerUtil.map(PredefinedVariables.getIDEVariables(),
                                                 ideVariable -> String.format("-D__%s__=%sL", ideVariable,
                                                                              PredefinedVariables.getVersionNumber()));
      compilerOptions.addAll(ideMacros);

      // The switches from createCompilationCommand come after the fixed flags, with their paths
      // rewritten for the target file system.
      addPreparedCompilerOptions(compilerOptions, clangCommand.compilerOptions, converter);

      String macroFile = converter.path2ClangdPath(new File(pathToMacrosFile), false);
      // An empty path from the converter means no macro file is passed; otherwise "-imacros" is
      // glued to the path.
      if (!macroFile.isEmpty()) {
        compilerOptions.add("-imacros" + macroFile);
      }

      // Module flags are added only when all three module paths are non-empty; if any one is
      // missing, no module flag is added.
      if (!cpp20Paths.modulesCachePath.isEmpty() && !cpp20Paths.moduleMapPath.isEmpty() && !cpp20Paths.cpp20ModuleMapPath.isEmpty()) {
        // related to Cpp2x modules support
        compilerOptions.add("-fmodules");
        compilerOptions.add("-fcxx-modules");
        compilerOptions.add("-fno-implicit-module-maps");
        compilerOptions.add("-fno-builtin-module-map");

        String moduleCachePath = converter.fixWslPathWhenRequired(cpp20Paths.modulesCachePath);
        compilerOptions.add("-fprebuilt-module-path=" + moduleCachePath);

        compilerOptions.add("-Xclang");
        String moduleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.moduleMapPath);
        compilerOptions.add("-fmodule-map-file=" + moduleMapPath);

        compilerOptions.add("-Xclang");
        String cpp20ModuleMapPath = converter.fixWslPathWhenRequired(cpp20Paths.cpp20ModuleMapPath);
        compilerOptions.add("-fcpp20-module-map-file=" + cpp20ModuleMapPath);

        compilerOptions.add("-Xclang");
        compilerOptions.add("-fallow-pcm-with-compiler-errors");
      }

      // Separates options from the input file so the entry path is never read as an option.
      compilerOptions.add("--");

      String path = URI.create(entryFileUri).getPath();
      // A Windows file URI path looks like "/C:/src/a.cpp"; the leading slash is removed to give
      // "C:/src/a.cpp". WSL paths keep their slash.
      if (SystemInfo.isWindows && !converter.isWslMode() && path.startsWith("/")) {
        path = path.substring(1);
      }

      compilerOptions.add(path);
    }
    else {
      // The user's command is used verbatim; if its last argument names an existing file, that
      // file becomes the entry file URI instead of the root file.
      compilerOptions.addAll(userDefinedCommand);
      if (!compilerOptions.isEmpty()) {
        String userEntryFile = compilerOptions.get(compilerOptions.size() - 1);
        if (Files.exists(Paths.get(userEntryFile))) {
          entryFileUri = converter.toUri(new File(userEntryFile), false);
        }
      }
      trustworthiness = new Trustworthiness();
    }

    // An empty defines string is passed on as null so clangd gets no macro definitions block.
    String macroDefinitions = StringUtil.isNotEmpty(clangCommand.preprocessorDefines) ? clangCommand.preprocessorDefines : null;

    String workingDir = clangCommand.workingDir;
    // In WSL mode the working directory is sent as a URI, not as a plain path.
    if (isWsl) {
      workingDir = FileUtil.toSystemIndependentName(workingDir);
      workingDir = converter.toUri(new File(workingDir), false);
    }

    List<String> internedSwitches;
    // Each argument and the defines text are interned so identical strings across many files share
    // one instance; without an interner the list is passed as is.
    if (interner != null) {
      internedSwitches = new ArrayList<>(compilerOptions.size());
      compilerOptions.forEach(arg -> {
        internedSwitches.add(interner.intern(arg));
      });
    }
    else {
      internedSwitches = compilerOptions;
    }

    String internedMacroDefinitions = interner != null ? interner.internNullable(macroDefinitions) : macroDefinitions;

    // The input file URI and the entry file URI can differ: for a header the entry is the root
    // file the configuration was resolved for.
    ClionCompileCommandParams compileCommandParams =
      new ClionCompileCommandParams(converter.toUri(clangCommand.inputFile), entryFileUri, workingDir, internedSwitches,
                                    "/dev/null", usePredefines);

    return new ClangdCompilationCommand(compileCommandParams, internedMacroDefinitions, trustworthiness);
  }

  /**
   * Marks diagnostics clangd reports for an included file, detected only by the message prefix.
   */
  public static boolean isFromIncludedFile(@NotNull ClangDiagnostic diag){
    return StringUtil.startsWith(diag.getMessage(), "In included file:");
  }

  /**
   * Produces the raw command pieces: executable, switches (compiler switches, QtCore macro dirs,
   * include dirs, -ferror-limit=0) and the prepared defines text. The entry file is the input file
   * or the configuration's root file, chosen by useInputFileAsEntryFile.
   */
  private static @NotNull ClangCompilationCommand createCompilationCommand(@NotNull ClangUrlConverter converter,
                                                                           @NotNull VirtualFile inputVirtualFile,
                                                                           @NotNull CLionCompilationInfo info,
                                                                           boolean useInputFileAsEntryFile,
                                                                           boolean usePredefines,
                                                                           boolean useOnlyPredefines) throws IOException {
    // Stops building for a disposed project by throwing the platform's cancellation exception
    // rather than returning a partial command.
    if (info.getProject().isDisposed()) throw new ProcessCanceledException();

    CidrSwitchBuilder compilerOptions = new CidrSwitchBuilder();
    VirtualFile rootVirtualFile = info.getRootVirtualFile();
    VirtualFile entryFile = useInputFileAsEntryFile ? inputVirtualFile : rootVirtualFile;
    OCResolveConfiguration configuration = info.getConfiguration();
    OCLanguageKind languageKind = info.getLanguageKind();
    OCCompilerKind compiler = info.getCompilerKind();
    File compilerWorkingDir = info.getCompilerWorkingDir();

    // The defines are read for the root file's settings and filtered once; the same list drives
    // executable choice, switch rewriting and target detection.
    List<String> preprocessorDefines = filterPPDefines(configuration.getCompilerSettings(languageKind, rootVirtualFile).getPreprocessorDefines());
    String compilerExecutable;
    // MSVC and clang-cl executables are not used; the generic driver is chosen by whether
    // __cplusplus is among the defines, e.g. a C++ configuration gets "clang++".
    if (compiler == MSVCCompilerKind.INSTANCE || compiler == ClangClCompilerKind.INSTANCE) {
      if (hasMacro(preprocessorDefines, "__cplusplus")) {
        compilerExecutable = "clang++";
      }
      else {
        compilerExecutable = "clang";
      }
    }
    else {
      compilerExecutable = info.getCompilerExecutable().getAbsolutePath();
    }

    // The order matters: compiler switches come before include directories, and -ferror-limit=0 is
    // added last so clangd reports every error.
    addCompilerSwitches(converter, info, preprocessorDefines, compilerOptions);
    addQobjectDefsDirectories(info, compilerOptions);
    addIncludeDirectories(info, compilerOptions);
    compilerOptions.addSingleRaw("-ferror-limit=0");

    // Preparing the defines text is costly, so results are cached by the filtered list plus both
    // predefine flags; equal lists with equal flags reuse one string.
    String preparedDefines = ppDefinesCache.get(new PpDefinesCacheKey(preprocessorDefines, usePredefines, useOnlyPredefines),
                                                key -> preparePreprocessorDefines(key.defines, key.usePredefines, key.useOnlyPredefines));

    return new ClangCompilationCommand(inputVirtualFile, entryFile, compilerWorkingDir.getAbsolutePath(), compilerExecutable,
                                       compilerOptions.getArgs(), preparedDefines);
  }

  /**
   * Runs the configured switches through an ordered pipeline of rewrites and filters, adds them to
   * switchBuilder, then appends the collected -Xclang args and generated flags. User flags are
   * applied last so they follow every generated switch.
   */
  private static void addCompilerSwitches(@NotNull ClangUrlConverter converter,
                                          @NotNull CLionCompilationInfo ccInfo,
                                          @NotNull List<String> defines,
                                          @NotNull CidrSwitchBuilder switchBuilder) {
    final OCCompilerSettings compilerSettings = ccInfo.getCompilerSettings();

    CidrCompilerSwitches compilerSwitches = compilerSettings.getCompilerSwitches();

    // A configuration without switches is treated as empty so every later step can run unchanged.
    if (compilerSwitches == null) {
      compilerSwitches = CidrCompilerSwitches.EMPTY;
    }

    // For CUDA, the host compiler's switches replace the configured ones when the feature map
    // holds a switch set under the host flags key.
    if (ccInfo.getLanguageKind().isCuda()) {
      final Map<OCCompilerFeatures.Type<?>, ?> compilerFeatures = compilerSettings.getCompilerFeatures();
      final Object hostCompilerSwitches = compilerFeatures.get(OCCompilerFeatures.HostCompilerFlags.HOST_COMPILER_FLAGS);

      if (hostCompilerSwitches instanceof CidrCompilerSwitches) {
        compilerSwitches = (CidrCompilerSwitches)hostCompilerSwitches;
      }
    }

    final List<String> XClangArgs = new ArrayList<>();

    // Translation runs before -Xclang collection so the "-Xclang -fcoroutines" pair it adds is
    // moved into XClangArgs with the others.
    compilerSwitches = translateExperimentalCoroutines(compilerSwitches);

    compilerSwitches = filterOutAndCollectXClangArgs(compilerSwitches, XClangArgs);
    // Search paths are removed here because addIncludeDirectories adds them again from the header
    // search paths.
    compilerSwitches = filterOutSearchPaths(compilerSwitches);
    // MSVC-style options are translated before the standard check below, so "/std:c++17" is
    // already "-std=c++17" when the standard is looked for.
    compilerSwitches = filterOutOrFixUnknownArguments(ccInfo, compilerSwitches);
    compilerSwitches = addLanguageStandardIfNeeded(ccInfo, defines, compilerSwitches);
    // Runs after the standard is set, so for GCC its forced c++20 replaces the standard just
    // added.
    compilerSwitches = addGccConceptsIfNeeded(ccInfo, compilerSwitches);
    compilerSwitches = filterOutErroneousFlags(compilerSwitches);
    compilerSwitches = addSizedDeallocation(compilerSwitches, ccInfo.getCompilerSettings());

    // Filtered switches go in first, then the -Xclang pairs and /clang: values in their original
    // order.
    switchBuilder.addAll(compilerSwitches);
    switchBuilder.addAllRaw(XClangArgs);

    // These checks read the final compilerSwitches, so a -x or --target kept by the filters
    // suppresses the generated one.
    addInputLanguageIfNeeded(ccInfo, compilerSwitches, switchBuilder);
    addTargetIfNeeded(ccInfo, defines, compilerSwitches, switchBuilder);
    addCompatibilityModeIfNeeded(ccInfo, switchBuilder);
    addCudaPathIfNeeded(converter, ccInfo, switchBuilder);
    addCudaIncludeIfNeeded(converter, ccInfo, switchBuilder);
    addCudaSwitches(ccInfo, switchBuilder);
    // Uses the unfiltered defines from the settings, unlike the other steps, which use the
    // filtered list.
    addGnuCVersionIfNeeded(compilerSettings.getPreprocessorDefines(), switchBuilder);
    addGccArmSveSupportIfNeeded(ccInfo, defines, switchBuilder);
    addNoDefineTargetOSMacros(switchBuilder);
    applyUserFlags(ccInfo.getProject(), switchBuilder);
  }

  private static void addNoDefineTargetOSMacros(@NotNull CidrSwitchBuilder builder) {
    builder.addSingleRaw("-fno-define-target-os-macros");
  }

  /**
   * For GCC with -fconcepts, the standard is forced to C++20 and -fconcepts dropped; e.g.
   * ["-fconcepts", "-std=c++17"] becomes ["-std=c++20"]. Other compilers and switch sets without
   * -fconcepts are returned as they are.
   */
  private static @NotNull CidrCompilerSwitches addGccConceptsIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                                      @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) return compilerSwitches;

    final List<String> flags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));
    final boolean hasConceptsFlag = ContainerUtil.exists(flags, flag -> flag.equals("-fconcepts"));
    if (!hasConceptsFlag) return compilerSwitches;

    // Only the first "-std=" switch is replaced; if there is none, "-std=c++20" is appended.
    final int cxxStandardIdx = ContainerUtil.indexOf(flags, flag -> flag.startsWith("-std="));

    if (cxxStandardIdx == -1) {
      flags.add("-std=c++20");
    } else {
      flags.set(cxxStandardIdx, "-std=c++20");
    }

    flags.remove("-fconcepts");

    return new CidrCompilerSwitches(flags);
  }

  /**
   * Removes every coroutine switch spelling, GCC and MSVC alike, and adds one "-Xclang
   * -fcoroutines" pair; without any of them the original object is returned.
   */
  private static @NotNull CidrCompilerSwitches translateExperimentalCoroutines(@NotNull CidrCompilerSwitches compilerSwitches) {
    final ArrayList<String> compilerFlags = new ArrayList<>(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));

    final boolean hadCoroutineFlag = ContainerUtil.removeAll(
      compilerFlags, "-fcoroutines", "-fcoroutines-ts", "/await", "/await:strict"
    );
    if (!hadCoroutineFlag) return compilerSwitches;

    compilerFlags.add("-Xclang");
    compilerFlags.add("-fcoroutines");
    return new CidrCompilerSwitches(compilerFlags);
  }

  /**
   * Builds -fgnuc-version from the GNU version macros; e.g. __GNUC__ 11 and __GNUC_MINOR__ 2 with
   * no patch level give "-fgnuc-version=11.2.0". Nothing is added when __GNUC__ is absent.
   */
  private static void addGnuCVersionIfNeeded(@NotNull List<String> defines, @NotNull CidrSwitchBuilder switchBuilder) {
    final Map<String, String> versionMap = getGNUCVersions(defines);

    final String majorVersion = versionMap.get("__GNUC__");
    if (majorVersion == null) return;

    final String gnucVersion = "-fgnuc-version=" + majorVersion + "." +
                               versionMap.getOrDefault("__GNUC_MINOR__", "0") + "." +
                               versionMap.getOrDefault("__GNUC_PATCH_LEVEL__", "0");
    switchBuilder.addSingleRaw(gnucVersion);
  }

  /**
   * For GCC ARM targets with NEON, enables the SVE target feature and force-includes a workaround
   * header. It is skipped when the opt-out macro is among the defines or given as "-D<name>" in
   * the clangd user flags.
   */
  private static void addGccArmSveSupportIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                  @NotNull List<String> defines,
                                                  @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getCompilerKind() != GCCCompilerKind.INSTANCE) return;
    if (!hasMacro(defines, "__ARM_NEON")) return;
    if (hasMacro(defines, "__CLION_DISABLE_ARM_SVE_WORKAROUND")) return;
    if (hasControllingMacroInUserFlags(ccInfo.getProject(), "__CLION_DISABLE_ARM_SVE_WORKAROUND")) return;

    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-target-feature");
    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("+sve");
    switchBuilder.addSingleRaw("-include" + ClangRequestsHelper.getArmSveWorkaroundPath());
  }

  /**
   * Substring test over whole define lines, so "__ARM_NEON" also matches a line defining
   * "__ARM_NEON_FP".
   */
  private static boolean hasMacro(@NotNull List<String> defines, @NotNull String name) {
    return ContainerUtil.exists(defines, macro -> macro.contains(name));
  }

  /**
   * True when any define line contains any of the names; the same substring rule as hasMacro.
   */
  private static boolean hasAnyMacro(@NotNull List<String> defines, @NonNls @NotNull String @NotNull ... names) {
    return ContainerUtil.exists(defines, macro -> {
      for (String name : names) {
        if (macro.contains(name)) {
          return true;
        }
      }
      return false;
    });
  }

  //Ex. <[__GNUC__ 11, __GNUC_MINOR__ 2, __GNUC_PATCH_LEVEL__ 0]>
  private static @NotNull @Unmodifiable Map<String, String> getGNUCVersions(@NotNull List<String> defines) {
    // Each matching define must have at least three space-separated tokens, as in "#define
    // __GNUC__ 11", since token 1 is the name and token 2 the value.
    final List<String> versions =
      ContainerUtil.filter(defines, define -> define.contains("__GNUC__") ||
                                              define.contains("__GNUC_MINOR__") ||
                                              define.contains("__GNUC_PATCH_LEVEL__"));
    return ContainerUtil.map2Map(versions, version -> {
      final List<String> split = StringUtil.split(version, " ");

      final String versionName = split.get(1);
      final String versionValue = split.get(2);

      return new Pair<>(versionName, versionValue);
    });
  }

  /**
   * Extra CUDA-only front-end flags; other language kinds get nothing.
   */
  private static void addCudaSwitches(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fno-cuda-host-device-constexpr");

    switchBuilder.addSingleRaw("-Xclang");
    switchBuilder.addSingleRaw("-fcuda-allow-variadic-functions");

    switchBuilder.addSingleRaw("--no-offload-new-driver");
  }

  /**
   * Adds an explicit "-x" language matching the configured kind, unless the switches already carry
   * a "-x".
   */
  private static void addInputLanguageIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                               @NotNull CidrCompilerSwitches compilerSwitches,
                                               @NotNull CidrSwitchBuilder switchBuilder) {
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.equals("-x")) return;
    }

    final OCLanguageKind kind = ccInfo.getLanguageKind();
    // Each CLanguageKind maps to its own -x value; an unexpected kind is only logged and gets no
    // -x.
    if (kind instanceof CLanguageKind) {
      switch ((CLanguageKind)kind) {
        case C:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c");
          break;
        case OBJ_C:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c");
          break;
        case CPP:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("c++");
          break;
        case OBJ_CPP:
          switchBuilder.addSingleRaw("-x");
          switchBuilder.addSingleRaw("objective-c++");
          break;
        default:
          LOG.warn("Unexpected language kind: " + kind);
          break;
      }
    }
    else if (kind instanceof CUDALanguageKind) {
      switchBuilder.addSingleRaw("-x");
      switchBuilder.addSingleRaw("cuda");
    }
  }

  /**
   * A host compiler kind in the feature map (set for CUDA) takes precedence over the settings' own
   * compiler kind.
   */
  private static @NotNull OCCompilerKind getCompilerKind(@NotNull CLionCompilationInfo ccInfo) {
    final Map<OCCompilerFeatures.Type<?>, ?> features = ccInfo.getCompilerSettings().getCompilerFeatures();
    if (features.containsKey(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND)) {
      return (OCCompilerKind)features.get(OCCompilerFeatures.HostCompilerKind.HOST_COMPILER_KIND);
    }

    return ccInfo.getCompilerKind();
  }

  /**
   * True only when the switches name a standard that supports C++17; no standard switch gives
   * false.
   */
  private static boolean isCpp17OrLater(@NotNull CidrCompilerSwitches compilerSwitches) {
    final List<String> asList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    final OCLanguageStandard stdArg = OCLanguageStandard.findLanguageStandard(asList);

    return stdArg != null && stdArg.supports(OCLanguageStandard.CPP17);
  }

  /**
   * MSVC-like host compilers get -fms-compatibility; a data placement operator feature adds the
   * extra compatibility flag that follows.
   */
  private static void addCompatibilityModeIfNeeded(@NotNull CLionCompilationInfo ccInfo, @NotNull CidrSwitchBuilder switchBuilder) {
    final OCCompilerKind compilerKind = getCompilerKind(ccInfo);
    if (compilerKind == MSVCCompilerKind.INSTANCE || compilerKind == ClangClCompilerKind.INSTANCE) {
      switchBuilder.addSingleRaw("-fms-compatibility");
    }

    final Map<OCCompilerFeatures.Type<?>, ?> compilerFeatures = ccInfo.getCompilerSettings().getCompilerFeatures();

    if (compilerFeatures.get(OCCompilerFeatures.Feature.DATA_PLACEMENT_OPERATOR) != null) {
      switchBuilder.addSingleRaw("-fclion-iar-compatibility");
    }
  }

  /**
   * For CUDA, passes the toolkit install path; WSL installs are converted through the converter.
   * Missing toolkit info or a blank path only logs and adds no flag.
   */
  private static void addCudaPathIfNeeded(@NotNull ClangUrlConverter converter, @NotNull CLionCompilationInfo ccInfo,
                                          @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    final CUDAToolkitInfo cudaInstallInfo = (CUDAToolkitInfo)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.CUDA_TOOLKIT);
    if (cudaInstallInfo == null) {
      LOG.info("No CUDA_INSTALL_INFO present");
      return;
    }
    String cudaToolkitPath = cudaInstallInfo.getInstallPath();
    boolean isWslToolchain = cudaInstallInfo.isWslInstall();
    if (StringUtil.isEmptyOrSpaces(cudaToolkitPath)) {
      LOG.info("No CUDA path given" + (isWslToolchain ? " under WSL" : ""));
      return;
    }

    String cudaPath = isWslToolchain ? converter.fixWslPathWhenRequired(cudaToolkitPath) : cudaToolkitPath;
    switchBuilder.addSingleRaw("--cuda-path=" + cudaPath);
  }

  /**
   * Adds two system include dirs for CUDA: the cuda_wrappers subdirectory first, then the header
   * dir itself, so wrapper headers are found first.
   */
  private static void addCudaIncludeIfNeeded(@NotNull ClangUrlConverter converter,
                                             @NotNull CLionCompilationInfo ccInfo,
                                             @NotNull CidrSwitchBuilder switchBuilder) {
    if (ccInfo.getLanguageKind() != CUDALanguageKind.CUDA) return;

    final String cudaWrapperPath = getClangCudaHeaderDir(converter, ccInfo.getProject()) + "/cuda_wrappers";
    switchBuilder.addSingleRaw("-isystem" + cudaWrapperPath);

    final String cudaIncludePath = getClangCudaHeaderDir(converter, ccInfo.getProject());
    switchBuilder.addSingleRaw("-isystem" + cudaIncludePath);
  }

  /**
   * Adds a standard switch when the compiler features name one or when no standard is found at
   * all; the GNU variant is used if __GNUC__ is defined. E.g. no -std and a C++ kind give the
   * latest C++ standard, as GNU if GCC macros are present.
   */
  static @NotNull CidrCompilerSwitches addLanguageStandardIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                                                   @NotNull @Unmodifiable List<String> defines,
                                                                   @NotNull CidrCompilerSwitches compilerSwitches) {
    OCLanguageStandard featureStd = (OCLanguageStandard)ccInfo.getCompilerSettings().getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);
    // check if std already exists
    OCLanguageStandard foundStandard = OCLanguageStandard.findLanguageStandard(compilerSwitches.getList(CidrCompilerSwitches.Format.RAW));

    // The fallback is used only when both the feature and the switches lack a standard; a standard
    // found only in the switches is left alone.
    if (featureStd == null && foundStandard == null) {
      featureStd = getFallbackLanguageStandard(ccInfo.getLanguageKind(), ccInfo.getProject());
    }
    if (featureStd == null) return compilerSwitches;

    boolean hasGNUExtensions = hasMacro(defines, "__GNUC__");

    return setLangStandard(hasGNUExtensions ? featureStd.toGNU() : featureStd, foundStandard, compilerSwitches);
  }

  /**
   * C++ and CUDA use the C++ key, every other kind uses the C key; an unset key gives the latest
   * standard of that family.
   */
  private static @NotNull OCLanguageStandard getFallbackLanguageStandard(@NotNull OCLanguageKind languageKind, @NotNull Project project) {
    if (languageKind.isCpp() || languageKind.isCuda()) {
      final OCLanguageStandard keyLangStandard = project.getUserData(CLANGD_CXX_LANGUAGE_STANDARD);

      return keyLangStandard != null ? keyLangStandard : OCLanguageStandard.latestCpp();
    }

    final OCLanguageStandard keyLangStandard = project.getUserData(CLANGD_C_LANGUAGE_STANDARD);
    return keyLangStandard != null ? keyLangStandard : OCLanguageStandard.latestC();
  }

  private static @NotNull CidrCompilerSwitches setLangStandard(@NotNull OCLanguageStandard std,
                                                               @Nullable OCLanguageStandard foundStandard,
                                                               @NotNull CidrCompilerSwitches switches) {
    // No change when the chosen standard equals the one already in the switches; otherwise its
    // flag is appended after the existing switches.
    if (foundStandard != null && std.equals(foundStandard)) return switches;

    final List<String> updatedFlags = new ArrayList<>(switches.getList(CidrCompilerSwitches.Format.RAW));
    updatedFlags.add(std.getCommandLineFlag());

    return new CidrCompilerSwitches(updatedFlags);
  }

  /**
   * Adds --target=arch-vendor-os-environment unless the switches already hold a "--target="
   * option; the vendor is always "unknown". E.g. __x86_64__ and __linux__ with no environment
   * macro give "--target=x86_64-unknown-linux-unknown".
   */
  private static void addTargetIfNeeded(@NotNull CLionCompilationInfo ccInfo,
                                        @NotNull List<String> defines,
                                        @NotNull CidrCompilerSwitches compilerSwitches,
                                        @NotNull CidrSwitchBuilder switchBuilder) {
    // check if target already exists
    boolean hasTargetParam = false;
    for (String arg : compilerSwitches.getList(CidrCompilerSwitches.Format.RAW)) {
      if (arg.startsWith("--target=")) {
        hasTargetParam = true;
        break;
      }
    }

    if (!hasTargetParam) {
      // OS and environment are detected even if no architecture is found, but are used only with a
      // detected architecture.
      String architecture = detectArchitecture(ccInfo.getProject(), defines);
      String vendor = "unknown";
      String os = detectOS(ccInfo.getProject(), defines);
      String environment = detectEnvironment(ccInfo.getProject(), defines, architecture);

      if (architecture != null) {
        switchBuilder.addSingleRaw(
          "--target=" + architecture + "-" + vendor + "-" + os + "-" + environment);
      } else {
        // no architecture detected: fall back to a generic target for the host OS
        if (SystemInfoRt.isLinux) {
          switchBuilder.addSingleRaw("--target=x86_64-unknown-linux-unknown");
        } else if (SystemInfoRt.isMac) {
          switchBuilder.addSingleRaw("--target=x86_64-unknown-darwin-unknown");
        } else if (SystemInfoRt.isWindows) {
          switchBuilder.addSingleRaw("--target=x86_64-unknown-windows-unknown");
        }
      }
    }

  }

  /**
   * Picks the first matching architecture in a fixed order, or null; a value forced through the
   * CLANGD_ARCHITECTURE key wins over the macros.
   */
  private static @Nullable String detectArchitecture(@NotNull Project project, @NotNull List<String> defines) {
    //Architecture macros (most common only)
    String forced = project.getUserData(CLANGD_ARCHITECTURE);
    if (forced != null) return forced;

    String architecture = null;
    // Order matters because matching is by substring: "_M_ARM" is contained in "_M_ARM64", so
    // arm64 is tested before arm, and x86_64 before the 32-bit x86 names.
    if (hasAnyMacro(defines, "__x86_64__", "__amd64__", "_M_X64", "_M_AMD64")) {
      architecture = "x86_64";
    } else if (hasAnyMacro(defines, "__i386__", "__i486__", "__i586__", "__i686__", "__i786__", "__i886__", "__i986__", "_M_IX86", "_M_I86", "__X86__", "__I86__", "_X86_")) {
      architecture = "i386";
    } else if (hasAnyMacro(defines, "__aarch64__", "_M_ARM64")) {
      architecture = "arm64";
    } else if (hasAnyMacro(defines, "__arm__", "_M_ARM")) {
      architecture = "arm";
    } else if (hasMacro(defines, "__mips__")) {
      architecture = "mips";
    } else if (hasMacro(defines, "__powerpc64__")) {
      architecture = "powerpc64";
    } else if (hasAnyMacro(defines, "__powerpc__", "_M_PPC")) {
      architecture = "powerpc";
    } else if (hasMacro(defines, "ESP32")) {
      architecture = "riscv32";
    } else if (hasMacro(defines, "__riscv")) {
      // xlen 32 gives riscv32; any other value, or a missing or non-numeric macro, defaults to 64
      // and gives riscv64.
      architecture = getIntValueOfMacroOr(defines, "__riscv_xlen", 64) == 32 ? "riscv32" : "riscv64";
    } else if (hasMacro(defines, "__AVR__")) {
      architecture = "avr";
    } else if (hasMacro(defines, "__XTENSA__")) {
      architecture = "xtensa";
    }

    return architecture;
  }

  /**
   * Maps OS macros to the OS part of the triple, testing Apple names first; a forced CLANGD_OS
   * value wins and no match gives "unknown".
   */
  private static @NotNull String detectOS(@NotNull Project project, @NotNull List<String> defines) {
    String forced = project.getUserData(CLANGD_OS);
    if (forced != null) return forced;

    if (hasAnyMacro(defines, "__APPLE__", "__MACH__")) {
      return "darwin";
    } else if (hasAnyMacro(defines, "_WIN32", "_WIN64")) {
      return "windows";
    } else if (hasMacro(defines, "__linux__")) {
      return "linux";
    } else if (hasMacro(defines, "__FreeBSD__")) {
      return "freebsd";
    } else {
      return "unknown";
    }

  }

  /**
   * Returns the environment part of the triple; the architecture is needed to choose between 32-
   * and 64-bit RISC-V float ABI names. A forced CLANGD_ENVIRONMENT value wins.
   */
  private static @NotNull String detectEnvironment(@NotNull Project project,
                                                   @NotNull List<String> defines,
                                                   @Nullable String architecture) {
    String forced = project.getUserData(CLANGD_ENVIRONMENT);
    if (forced != null) return forced;

    if (hasMacro(defines, "__CYGWIN__")) {
      return "cygnus";
    } else if (hasAnyMacro(defines, "__MINGW32__", "__MINGW64__")) {
      return "gnu";
    } else if (hasMacro(defines, "_MSC_FULL_VER")) {
      // Splits the full MSVC version into 2-digit major, 2-digit minor and the rest; e.g.
      // "193030705" becomes "msvc19.30.30705". A value of 4 or fewer characters falls through to
      // "unknown".
      final String version = getStringValueOfMacro(defines, "_MSC_FULL_VER");
      if (version != null && version.length() > (MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH)) {
        return "msvc" +
               version.substring(0, MSVC_MAJOR_LENGTH) + "." +
               version.substring(MSVC_MAJOR_LENGTH, MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH) + "." +
               version.substring(MSVC_MAJOR_LENGTH + MSVC_MINOR_LENGTH);
      }
    } else if (hasMacro(defines, "__riscv_float_abi_single")) {
      // With single-float ABI, riscv32 gives "ilp32f" and any other architecture, including null,
      // gives "lp64f".
      return StringUtil.equals(architecture, "riscv32") ? "ilp32f" : "lp64f";
    } else if (hasMacro(defines, "__riscv_float_abi_double")) {
      return StringUtil.equals(architecture, "riscv32") ? "ilp32d" : "lp64d";
    } else if (hasMacro(defines, "__riscv_abi_rve")) {
      return "ilp32e";
    } else if (hasMacro(defines, "__riscv_float_abi_soft")) {
      return "unknown";
    }
    return "unknown";
  }

  /**
   * Digit counts used by detectEnvironment to split _MSC_FULL_VER into major and minor parts.
   */
  private static final int MSVC_MAJOR_LENGTH = 2;
  private static final int MSVC_MINOR_LENGTH = 2;

  /**
   * Returns the text after the first define line containing macroName, skipping one separator
   * character; "#define __riscv_xlen 32" gives "32". Null if no line contains the name.
   */
  private static @Nullable String getStringValueOfMacro(@NotNull List<String> defines, @NotNull String macroName) {
    final String macro = ContainerUtil.find(defines, m -> m.contains(macroName));
    if (macro == null) return null;

    final int indexOfMacroName = macro.indexOf(macroName);
    final int indexOfMacroValue = indexOfMacroName + macroName.length() + 1;

    return macro.substring(indexOfMacroValue);
  }

  /**
   * Parses the trimmed value; null when the macro is missing or its value is not a plain integer.
   */
  private static @Nullable Integer getIntValueOfMacro(@NotNull List<String> defines, @NotNull String macroName) {
    final String stringValue = getStringValueOfMacro(defines, macroName);

    if (stringValue != null) {
      try {
        return Integer.parseInt(stringValue.trim());
      }
      catch (NumberFormatException e) {
        return null;
      }
    }

    return null;
  }

  private static int getIntValueOfMacroOr(@NotNull List<String> defines, @NotNull String macroName, int defaultValue) {
    final Integer value = getIntValueOfMacro(defines, macroName);
    return value != null ? value : defaultValue;
  }

  /**
   * Matches MSVC warning switches such as "-wd4996", "-we4700" or "-W34326": a level digit, d or
   * e, then exactly four digits.
   */
  private static final Pattern VS_WARNINGS = Pattern.compile("^-[wW](?:[0-4]|d|e)[0-9]{4}$");

  /**
   * Builds the newline-separated defines text sent to clangd: function-like builtins and some
   * va/offsetof builtins are dropped, then intrinsic aliases and conditional lines are appended.
   * The result depends only on its three arguments, which lets createCompilationCommand cache it.
   */
  private static @NotNull String preparePreprocessorDefines(@NotNull @Unmodifiable List<String> defines,
                                                            boolean usePredefines,
                                                            boolean useOnlyPredefines) {
    Stream<String> definesStream = defines.stream();
    definesStream = definesStream.filter((define) -> {
      // with predefines only, feature-test macros are not redefined
      if (usePredefines && useOnlyPredefines) {
        // This filter applies only when both flags are true; with predefines alone the
        // feature-test macros are kept.
        if (define.startsWith("#define __cpp_")) return false;
      }
      // function-like builtin macros
      if (define.startsWith("#define __has_feature(") ||
          define.startsWith("#define __has_extension(") ||
          define.startsWith("#define __has_builtin(") ||
          define.startsWith("#define __has_attribute(") ||
          define.startsWith("#define __has_include(") ||
          define.startsWith("#define __has_include_next(") ||
          define.startsWith("#define __has_warning(") ||
          define.startsWith("#define __is_identifier(") ||
          define.startsWith("#define __building_module(") ||
          define.startsWith("#define __has_cpp_attribute(") ||
          define.startsWith("#define __has_c_attribute(") ||
          define.startsWith("#define __has_declspec(") ||
          define.startsWith("#define __is_target_arch(") ||
          define.startsWith("#define __is_target_vendor(") ||
          define.startsWith("#define __is_target_os(") ||
          define.startsWith("#define __is_target_environment(") ||
          define.startsWith("#define __is_target_variant_os(") ||
          define.startsWith("#define __is_target_variant_environment(")
      ) return false;
      if (define.startsWith("#define __extension__")) return false;
      if (define.startsWith("#define __builtin_va_start(list, paramN)") ||
          define.startsWith("#define __builtin_va_arg(list, type)") ||
          define.startsWith("#define __builtin_va_end(list)") ||
          define.startsWith("#define __builtin_va_copy(dest, src)") ||
          define.startsWith("#define __builtin_offsetof(type, member)")||
          define.startsWith("#define __builtin_types_compatible_p(X,Y)") ||
          define.startsWith("#define __builtin_choose_expr(C,T,E)")
      ) return false;
      return true;
    });

    final StringBuilder filteredDefines = new StringBuilder();
    definesStream.forEach(define -> filteredDefines.append(define).append("\n"));

    // Appended after the filtered defines so each alias follows the configured macros; the two
    // calls after it are controlled by usePredefines.
    appendUnsupportedBuiltins2Intrinsics(filteredDefines);
    appendArchitectureDefinesIfNeeded(filteredDefines, defines, usePredefines);
    undefStaticCallOperatorUnlessPresent(filteredDefines, defines, usePredefines);
    return filteredDefines.toString();
  }

  /**
   * With predefines on, clangd's own __cpp_static_call_operator is removed unless the configured
   * defines mention it; the line is appended without a trailing newline.
   */
  private static void undefStaticCallOperatorUnlessPresent(@NotNull StringBuilder builder,
                                                           @NotNull List<String> defines,
                                                           boolean usePredefines) {
    if (!usePredefines) return;
    if (!hasMacro(defines, "__cpp_static_call_operator")) {
      builder.append("#undef __cpp_static_call_operator");
    }
  }

  /**
   * Runs only without predefines: when the segment macros are defined to 1 but no matching
   * lowercase define exists, equivalent address-space defines are added.
   */
  private static void appendArchitectureDefinesIfNeeded(@NotNull StringBuilder builder,
                                                        @NotNull List<String> defines,
                                                        boolean usePredefines) {
    if (usePredefines) return;
    if (defines.contains("#define __SEG_FS 1") && !defines.contains("#define __seg_fs")) {
      // The address space number is language-specific and resolved to a target-specific number by clang
      builder.append("#define __seg_fs __attribute__((address_space(257)))\n"); // for ADDR_SPACE_SEG_FS -> x86_64, x86 targets
    }
    if (defines.contains("#define __SEG_GS 1") && !defines.contains("#define __seg_gs")) {
      builder.append("#define __seg_gs __attribute__((address_space(256)))\n");
    }
  }

  /**
   * Appends one "#define builtin intrinsic" line per entry, so code calling these builtin names
   * parses against the matching intrinsic functions.
   */
  private static void appendUnsupportedBuiltins2Intrinsics(@NotNull StringBuilder defines) {
    //Workaround for unsupported builtins: map __builtin_ia32_* to the corresponding intrinsics

    defines.append(
      "#define __builtin_ia32_addps _mm_add_ps\n" +
      "#define __builtin_ia32_addsd _mm_add_sd\n" +
      "#define __builtin_ia32_addpd _mm_add_pd\n" +
      "#define __builtin_ia32_addss _mm_add_ss\n" +
      "#define __builtin_ia32_paddb128 _mm_add_epi8\n" +
      "#define __builtin_ia32_paddw128 _mm_add_epi16\n" +
      "#define __builtin_ia32_paddd128 _mm_add_epi32\n" +
      "#define __builtin_ia32_paddq128 _mm_add_epi64\n" +
      "#define __builtin_ia32_subps _mm_sub_ps\n" +
      "#define __builtin_ia32_subsd _mm_sub_sd\n" +
      "#define __builtin_ia32_subpd _mm_sub_pd\n" +
      "#define __builtin_ia32_subss _mm_sub_ss\n" +
      "#define __builtin_ia32_psubb128 _mm_sub_epi8\n" +
      "#define __builtin_ia32_psubw128 _mm_sub_epi16\n" +
      "#define __builtin_ia32_psubd128 _mm_sub_epi32\n" +
      "#define __builtin_ia32_psubq128 _mm_sub_epi64\n" +
      "#define __builtin_ia32_mulsd _mm_mul_sd\n" +
      "#define __builtin_ia32_mulpd _mm_mul_pd\n" +
      "#define __builtin_ia32_mulps _mm_mul_ps\n" +
      "#define __builtin_ia32_mulss _mm_mul_ss\n" +
      "#define __builtin_ia32_pmullw128 _mm_mullo_epi16\n" +  // Multiply each corresponding packed 16-bit unsigned or signed integer pair.
      "#define __builtin_ia32_divsd _mm_div_sd\n" +
      "#define __builtin_ia32_divpd _mm_div_pd\n" +
      "#define __builtin_ia32_divps _mm_div_ps\n" +
      "#define __builtin_ia32_divss _mm_div_ss\n" +
      "#define __builtin_ia32_andpd _mm_and_pd\n" +
      "#define __builtin_ia32_andps _mm_and_ps\n" +
      "#define __builtin_ia32_pand128 _mm_and_si128\n" +
      "#define __builtin_ia32_andnpd _mm_andnot_pd\n" +
      "#define __builtin_ia32_andnps _mm_andnot_ps\n" +
      "#define __builtin_ia32_pandn128 _mm_andnot_si128\n" +
      "#define __builtin_ia32_orpd _mm_or_pd\n" +
      "#define __builtin_ia32_orps _mm_or_ps\n" +
      "#define __builtin_ia32_por128 _mm_or_si128\n" +
      "#define __builtin_ia32_xorpd _mm_xor_pd\n" +
      "#define __builtin_ia32_xorps _mm_xor_ps\n" +
      "#define __builtin_ia32_pxor128 _mm_xor_si128\n" +
      "#define __builtin_ia32_cvtps2dq _mm_cvtps_epi32\n" +  // Convert four single-precision float values in the source operand into four signed double word integers in the destination operand.
      "#define __builtin_ia32_cvtsd2ss _mm_cvtsd_ss\n" +     // Convert the lower DP FP value of the source operand to a SP FP value in the destination operand.
      "#define __builtin_ia32_cvtsi2sd _mm_cvtsi32_sd\n" +  // Convert the signed DW integer in the source operand to a DP FP value in the destination operand.
      "#define __builtin_ia32_cvtss2sd _mm_cvtss_sd\n" +     // Convert the lower SP FP value of the source operand to a DP FP value in the destination operand.
      "#define __builtin_ia32_cvttsd2si _mm_cvttsd_si32\n" + // Convert the lower DP FP value of the source operand to a signed double word integer in the destination operand.

      // mostly builtin_ia32_vec_* is indeed a simple extract or insert operation, so we might want to rewrite it with clever code; but for now it's just modifying the intrinsic name to avoid parse error
      "#define __builtin_ia32_vec_ext_v2df _mm_cvtsd_f64\n" + // Extract a double-precision floating point element from a 128-bit vector of [2 x double].

      "#define __builtin_ia32_loadhpd _mm_loadh_pd\n" + // Construct a 128-bit vector of [2 x double] with undefined lower and upper vector elements,
      // then load the upper vector element with a 64-bit value loaded from a specified double-precision floating-point data type.
      "#define __builtin_ia32_loadlpd _mm_loadl_pd\n" + // Construct a 128-bit vector of [2 x double] with an undefined upper vector element,
      // then load the lower vector element with a 64-bit value loaded from a specified double-precision floating-point data type.
      "#define __builtin_ia32_loadlv4si _mm_loadl_epi64\n" + // Load a 64-bit value from the specified integer addr and return it in the lower vector element of a 128-bit integer vector.
      "#define __builtin_ia32_cmpeqps _mm_cmpeq_ps\n" +
      "#define __builtin_ia32_cmpltps _mm_cmplt_ps\n" +
      "#define __builtin_ia32_cmpleps _mm_cmple_ps\n" +
      "#define __builtin_ia32_cmpgtps _mm_cmpgt_ps\n" +
      "#define __builtin_ia32_cmpgeps _mm_cmpge_ps\n" +
      "#define __builtin_ia32_cmpunordps _mm_cmpunord_ps\n" +
      "#define __builtin_ia32_cmpneqps _mm_cmpneq_ps\n" +
      "#define __builtin_ia32_cmpnltps _mm_cmpnlt_ps\n" +
      "#define __builtin_ia32_cmpnleps _mm_cmpnle_ps\n" +
      "#define __builtin_ia32_cmpngtps _mm_cmpngt_ps\n" +
      "#define __builtin_ia32_cmpordps _mm_cmpord_ps\n" +
      "#define __builtin_ia32_cmpeqss _mm_cmpeq_ss\n" +
      "#define __builtin_ia32_cmpltss _mm_cmplt_ss\n" +
      "#define __builtin_ia32_cmpless _mm_cmple_ss\n" +
      "#define __builtin_ia32_cmpunordss _mm_cmpunord_ss\n" +
      "#define __builtin_ia32_cmpneqss _mm_cmpneq_ss\n" +
      "#define __builtin_ia32_cmpnltss _mm_cmpnlt_ss\n" +
      "#define __builtin_ia32_cmpnless _mm_cmpnle_ss\n" +
      "#define __builtin_ia32_cmpngtss _mm_cmpngt_ss\n" +
      "#define __builtin_ia32_cmpngess _mm_cmpnge_ss\n" +
      "#define __builtin_ia32_cmpordss _mm_cmpord_ss\n" +
      "#define __builtin_ia32_movss _mm_move_ss\n" +
      "#define __builtin_ia32_movsd _mm_move_sd\n" +
      "#define __builtin_ia32_movhlps _mm_movehl_ps\n" +
      "#define __builtin_ia32_movlhps _mm_movelh_ps\n" +
      "#define __builtin_ia32_movqv4si _mm_move_epi64\n" +
      "#define __builtin_ia32_unpckhps _mm_unpackhi_ps\n" +
      "#define __builtin_ia32_unpckhpd _mm_unpackhi_pd\n" +
      "#define __builtin_ia32_punpckhbw128 _mm_unpackhi_epi8\n" +
      "#define __builtin_ia32_punpckhwd128 _mm_unpackhi_epi16\n" +
      "#define __builtin_ia32_punpckhdq128 _mm_unpackhi_epi32\n" +
      "#define __builtin_ia32_punpckhqdq128 _mm_unpackhi_epi64\n" +
      "#define __builtin_ia32_unpcklps _mm_unpacklo_ps\n" +
      "#define __builtin_ia32_unpcklpd _mm_unpacklo_pd\n" +
      "#define __builtin_ia32_punpcklbw128 _mm_unpacklo_epi8\n" +
      "#define __builtin_ia32_punpcklwd128 _mm_unpacklo_epi16\n" +
      "#define __builtin_ia32_punpckldq128 _mm_unpacklo_epi32\n" +
      "#define __builtin_ia32_punpcklqdq128 _mm_unpacklo_epi64\n" +
      "#define __builtin_ia32_cmpeqpd _mm_cmpeq_pd\n" +
      "#define __builtin_ia32_cmpltpd _mm_cmplt_pd\n" +
      "#define __builtin_ia32_cmplepd _mm_cmple_pd\n" +
      "#define __builtin_ia32_cmpgtpd _mm_cmpgt_pd\n" +
      "#define __builtin_ia32_cmpgepd _mm_cmpge_pd\n" +
      "#define __builtin_ia32_cmpunordpd _mm_cmpunord_pd\n" +
      "#define __builtin_ia32_cmpneqpd _mm_cmpneq_pd\n" +
      "#define __builtin_ia32_cmpnltpd _mm_cmpnlt_pd\n" +
      "#define __builtin_ia32_cmpnlepd _mm_cmpnle_pd\n" +
      "#define __builtin_ia32_cmpngtpd _mm_cmpngt_pd\n" +
      "#define __builtin_ia32_cmpngepd _mm_cmpnge_pd\n" +
      "#define __builtin_ia32_cmpordpd _mm_cmpord_pd\n" +
      "#define __builtin_ia32_cmpeqsd _mm_cmpeq_sd\n" +
      "#define __builtin_ia32_cmpltsd _mm_cmplt_sd\n" +
      "#define __builtin_ia32_cmplesd _mm_cmple_sd\n" +
      "#define __builtin_ia32_cmpunordsd _mm_cmpunord_sd\n" +
      "#define __builtin_ia32_cmpneqsd _mm_cmpneq_sd\n" +
      "#define __builtin_ia32_cmpnltsd _mm_cmpnlt_sd\n" +
      "#define __builtin_ia32_cmpnlesd _mm_cmpnle_sd\n" +
      "#define __builtin_ia32_cmpordsd _mm_cmpord_sd\n" +
      "#define __builtin_ia32_cvtsi642ss _mm_cvtsi64_ss\n" +
      "#define __builtin_ia32_cvttss2si64 _mm_cvtss_si64\n" +
      "#define __builtin_ia32_shufps _mm_shuffle_ps\n" +
      "#define __builtin_ia32_shufpd _mm_shuffle_pd\n" +
      "#define __builtin_ia32_pshufhw _mm_shufflehi_epi16\n" +// Shuffle the high 64-bit elements of a 128-bit vector of [8 x i16] using an immediate value.
      "#define __builtin_ia32_pshuflw _mm_shufflelo_epi16\n" +// Shuffle the low 64-bit elements of a 128-bit vector of [8 x i16] using an immediate value.
      "#define __builtin_ia32_pshufd _mm_shuffle_epi32\n" +// Shuffle the 32-bit elements of a 128-bit vector of [4 x i32] using an immediate value.
      "#define __builtin_ia32_movshdup _mm_movehdup_ps\n" +// Duplicate odd-indexed single-precision floating-point elements from a 128-bit vector of [4 x float].
      "#define __builtin_ia32_movsldup _mm_moveldup_ps\n" +// Duplicate even-indexed single-precision floating-point elements from a 128-bit vector of [4 x float]
      "#define __builtin_ia32_maxps _mm_max_ps\n" +
      "#define __builtin_ia32_pslldi128 _mm_slli_epi32\n" +

      "#define __builtin_ia32_vec_set_v16qi _mm_insert_epi8\n" +
      "#define __builtin_ia32_vec_set_v8hi _mm_insert_epi16\n" +
      "#define __builtin_ia32_vec_set_v4si _mm_insert_epi32\n" +
      "#define __builtin_ia32_vec_set_v2di _mm_insert_epi64\n" +
      "#define __builtin_ia32_vec_set_v4hi _mm_insert_pi16\n" +

      "#define __builtin_ia32_vec_ext_v16qi _mm_extract_epi8\n" +
      "#define __builtin_ia32_vec_ext_v8hi _mm_extract_epi16\n" +
      "#define __builtin_ia32_vec_ext_v4si _mm_extract_epi32\n" +
      "#define __builtin_ia32_vec_ext_v2di _mm_extract_epi64\n" +
      "#define __builtin_ia32_vec_ext_v4hi _mm_extract_pi16\n" +
      "#define __builtin_ia32_vec_ext_v4sf _mm_extract_ps\n" +

      // Likely we could distinguish the following among category of a single one works for many, but for now it's just an easy substitution
      "#define __builtin_ia32_paddb _mm_add_pi8\n" +
      "#define __builtin_ia32_paddw _mm_add_pi16\n" +
      "#define __builtin_ia32_paddd _mm_add_pi32\n" +
      "#define __builtin_ia32_paddsb _mm_adds_pi8\n" +
      "#define __builtin_ia32_paddsw _mm_adds_pi16\n" +
      "#define __builtin_ia32_paddusb _mm_adds_pu8\n" +
      "#define __builtin_ia32_paddusw _mm_adds_pu16\n" +
      "#define __builtin_ia32_psubb _mm_sub_pi8\n" +
      "#define __builtin_ia32_psubw _mm_sub_pi16\n" +
      "#define __builtin_ia32_psubd _mm_sub_pi32\n" +
      "#define __builtin_ia32_psubsb _mm_subs_pi8\n" +
      "#define __builtin_ia32_psubsw _mm_subs_pi16\n" +
      "#define __builtin_ia32_psubusb _mm_subs_pu8\n" +
      "#define __builtin_ia32_psubusw _mm_subs_pu16\n" +
      "#define __builtin_ia32_pmulhw _mm_mulhi_pi16\n" +
      "#define __builtin_ia32_pmullw _mm_mullo_pi16\n" +
      "#define __builtin_ia32_pmaddwd _mm_madd_pi16\n" +
      "#define __builtin_ia32_pand _mm_and_si64\n" +
      "#define __builtin_ia32_pandn _mm_andnot_si64\n" +
      "#define __builtin_ia32_por _mm_or_si64\n" +
      "#define __builtin_ia32_pxor _mm_xor_si64\n" +
      "#define __builtin_ia32_psllw _mm_sll_pi16\n" +
      "#define __builtin_ia32_pslld _mm_sll_pi32\n" +
      "#define __builtin_ia32_psllq _mm_sll_si64\n" +
      "#define __builtin_ia32_psrlw _mm_srl_pi16\n" +
      "#define __builtin_ia32_psrld _mm_srl_pi32\n" +
      "#define __builtin_ia32_psrlq _mm_srl_si64\n" +
      "#define __builtin_ia32_psraw _mm_sra_pi16\n" +
      "#define __builtin_ia32_psrad _mm_sra_pi32\n" +
      "#define __builtin_ia32_psllwi _mm_slli_pi16\n" +
      "#define __builtin_ia32_pslldi _mm_slli_pi32\n" +
      "#define __builtin_ia32_psllqi _mm_slli_si64\n" +
      "#define __builtin_ia32_psrlwi _mm_srli_pi16\n" +
      "#define __builtin_ia32_psrldi _mm_srli_pi32\n" +
      "#define __builtin_ia32_psrlqi _mm_srli_si64\n" +
      "#define __builtin_ia32_psrawi _mm_srai_pi16\n" +
      "#define __builtin_ia32_psradi _mm_srai_pi32\n" +
      "#define __builtin_ia32_packsswb _mm_packs_pi16\n" +
      "#define __builtin_ia32_packssdw _mm_packs_pi32\n" +
      "#define __builtin_ia32_packuswb _mm_packs_pu16\n" +
      "#define __builtin_ia32_punpckhbw _mm_unpackhi_pi8\n" +
      "#define __builtin_ia32_punpckhwd _mm_unpackhi_pi16\n" +
      "#define __builtin_ia32_punpckhdq _mm_unpackhi_pi32\n" +
      "#define __builtin_ia32_punpcklbw _mm_unpacklo_pi8\n" +
      "#define __builtin_ia32_punpcklwd _mm_unpacklo_pi16\n" +
      "#define __builtin_ia32_punpckldq _mm_unpacklo_pi32\n" +
      "#define __builtin_ia32_pcmpeqb _mm_cmpeq_pi8\n" +
      "#define __builtin_ia32_pcmpeqw _mm_cmpeq_pi16\n" +
      "#define __builtin_ia32_pcmpeqd _mm_cmpeq_pi32\n" +
      "#define __builtin_ia32_pcmpgtb _mm_cmpgt_pi8\n" +
      "#define __builtin_ia32_pcmpgtw _mm_cmpgt_pi16\n" +
      "#define __builtin_ia32_pcmpgtd _mm_cmpgt_pi32\n" +

      "#define __builtin_ia32_maskmovq _mm_maskmove_si64\n" + // Qword conditional store (selective store) of 8 bytes from MM1 register to memory.
      "#define __builtin_ia32_movntq _mm_stream_pi\n" + // Qword store of 8 bytes from integer reg or MM reg to memory

      "#define __builtin_ia32_vec_init_v2si _mm_setr_pi32\n" +
      "#define __builtin_ia32_vec_init_v4hi _mm_setr_pi16\n" +
      "#define __builtin_ia32_vec_init_v8qi _mm_setr_pi8\n" +

      "#define __builtin_ia32_cvtpi2ps _mm_cvtpi32_ps\n" + // Convert two signed 32-bit integers into single-precision values.
      "#define __builtin_ia32_cvtps2pi _mm_cvtps_pi32\n" +
      "#define __builtin_ia32_cvttps2pi _mm_cvttps_pi32\n" +
      "#define __builtin_ia32_pavgb _mm_avg_pu8\n" + // Compute the rounded averages of the packed unsigned 8-bit integer values in A and B.
      "#define __builtin_ia32_pavgw _mm_avg_pu16\n" +
      "#define __builtin_ia32_pmaxsw _mm_max_pi16\n" +
      "#define __builtin_ia32_pmaxub _mm_max_pu8\n" +
      "#define __builtin_ia32_pminsw _mm_min_pi16\n" +
      "#define __builtin_ia32_pminub _mm_min_pu8\n" +
      "#define __builtin_ia32_pmovmskb _mm_movemask_pi8\n" +
      "#define __builtin_ia32_pmulhuw _mm_mulhi_pu16\n" +
      "#define __builtin_ia32_psadbw _mm_sad_pu8\n" +
      "#define __builtin_ia32_pshufw _mm_shuffle_pi16\n" +

      "#define __builtin_ia32_cvtpd2pi _mm_cvtpd_pi32\n" + //Convert the two lower DP-FP (Double Precision Floating Point) entries in 'a' to two 32-bit integers.
      "#define __builtin_ia32_cvtpi2pd _mm_cvtpi32_pd\n" + //Convert two 32-bit signed integers from 'a' to two DP-FP values.
      "#define __builtin_ia32_cvttpd2pi _mm_cvttpd_pi32\n" + //Convert the lower two DP-FP entries in 'a' to two signed 32-bit integers with truncation.

      "#define __builtin_ia32_paddq _mm_add_si64\n" +
      "#define __builtin_ia32_pmuludq _mm_mul_su32\n" +
      "#define __builtin_ia32_psubq _mm_sub_si64\n" +

      // SSSE3
      "#define __builtin_ia32_pabsb _mm_abs_pi8\n" +
      "#define __builtin_ia32_pabsd _mm_abs_pi32\n" +
      "#define __builtin_ia32_pabsw _mm_abs_pi16\n" +
      "#define __builtin_ia32_palignr _mm_alignr_pi8\n" +
      "#define __builtin_ia32_phaddd _mm_hadd_pi32\n" +
      "#define __builtin_ia32_phaddsw _mm_hadds_pi16\n" +
      "#define __builtin_ia32_phaddw _mm_hadd_pi16\n" +
      "#define __builtin_ia32_phsubd _mm_hsub_pi32\n" +
      "#define __builtin_ia32_phsubsw _mm_hsubs_pi16\n" +
      "#define __builtin_ia32_phsubw _mm_hsub_pi16\n" +
      "#define __builtin_ia32_pmaddubsw _mm_maddubs_pi16\n" +
      "#define __builtin_ia32_pmulhrsw _mm_mulhrs_pi16\n" +
      "#define __builtin_ia32_pshufb _mm_shuffle_pi8\n" +
      "#define __builtin_ia32_psignw _mm_sign_pi16\n" +
      "#define __builtin_ia32_psignb _mm_sign_pi8\n" +
      "#define __builtin_ia32_psignd _mm_sign_pi32\n");
  }

  /**
   * True only when the comma-separated clangd user flags contain exactly "-D" plus the name after
   * trimming; "-D name=1" or "-Dname=1" do not count.
   */
  private static boolean hasControllingMacroInUserFlags(@NotNull Project project, @NotNull String macroName) {
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    final List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), StringUtil::trim);

    return userFlags.contains("-D" + macroName);
  }

  /**
   * Appends each comma-separated, trimmed user flag in order. A -W or -Wno- flag whose warning
   * name is in the project's disabled-warnings list is skipped, so "-Wno-unused" and "-Wunused"
   * both drop out when "unused" is disabled.
   */
  private static void applyUserFlags(@NotNull Project project, @NotNull CidrSwitchBuilder switchBuilder) {
    final ClangdSettings settings = ClangdSettings.getInstance(project);
    final List<String> userFlags = ContainerUtil.map(StringUtil.split(settings.getClangFlags(), ","), StringUtil::trim);
    List<String> disabledWarnings = project.getUserData(ClangdCommonUtil.DISABLED_WARNINGS);

    if (!ContainerUtil.isEmpty(userFlags)) {
      for (String flag : userFlags) {
        if (isWarningOption(flag)) {
          String warnOptName = getWarningName(flag);
          if (disabledWarnings != null && disabledWarnings.contains(warnOptName)) {
            continue;
          }
        }
        switchBuilder.addSingleRaw(flag);
      }
    }
  }

  /**
   * Drops every path option with its path, using getPathOptType; a new filter object per call
   * keeps the skip state from leaking between calls.
   */
  private static @NotNull CidrCompilerSwitches filterOutSearchPaths(@NotNull CidrCompilerSwitches compilerSwitches) {
    return compilerSwitches.filterOptions(new BiFunction<>() {
      private boolean skipOptionValue = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        // The flag set on a NextWithPath option makes the following argument, its path, be dropped
        // too.
        if (skipOptionValue) {
          skipOptionValue = false;
          return false;
        }
        final PathOptType pathOptType = getPathOptType(parameter);

        switch (pathOptType) {
          case ThisWithPath -> {
            return false;
          }
          case NextWithPath -> {
            skipOptionValue = true;
            return false;
          }
          default -> {
            return true;
          }
        }
      }
    });
  }

  /**
   * Removes "-Xclang X" pairs and "/clang:X" options from the switches, moving them into rawArgs
   * so they are added unchanged later; "/clang:-foo" is stored as "-foo". A bare "/clang:" stays
   * in the switches.
   */
  private static @NotNull CidrCompilerSwitches filterOutAndCollectXClangArgs(@NotNull CidrCompilerSwitches compilerSwitches,
                                                                             @NotNull List<String> rawArgs) {
    return compilerSwitches.filterOptions(new BiFunction<>() {
      boolean skipNext = false;

      @Override
      public Boolean apply(@NonNls String param, @NonNls String nextParam) {
        if (skipNext) {
          skipNext = false;
          return false;
        }

        if (param.equals("-Xclang")) {
          rawArgs.add(param);
          rawArgs.add(nextParam);
          skipNext = true;
          return false;
        }
        else if (param.startsWith("/clang:") && param.length() > "/clang:".length()) {
          rawArgs.add(param.substring("/clang:".length()));
          return false;
        }

        return true;
      }
    });
  }

  /**
   * Drops switches clangd should not get: precompiled header inputs with their value, several
   * module and concept options and ABI options. Only the first -arch is kept; later -arch options
   * are dropped with their values.
   */
  private static @NotNull CidrCompilerSwitches filterOutErroneousFlags(@NotNull CidrCompilerSwitches compilerSwitches) {
    return compilerSwitches.filterOptions(new BiFunction<>() {
      boolean skipNext = false;
      boolean hasArchArg = false;

      @Override
      public Boolean apply(String parameter, String nextParameter) {
        if (skipNext) {
          skipNext = false;
          return false;
        }

        // The next argument is the PCH path and is dropped along with the option.
        if (parameter.equals("-include-pch")) {
          skipNext = true;
          return false;
        }

        if (parameter.equals("-fconcepts")) return false;
        if (parameter.equals("-fmodules-ts")) return false;
        if (parameter.equals("-fbuiltin-module-map")) return false;
        if (parameter.startsWith("-fprebuilt-module-path=")) return false;

        // Ignore ABI options
        if (parameter.startsWith("-mabi=")) return false;
        if (parameter.startsWith("-mfloat-gprs=")) return false;

        if (parameter.equals("-arch")) {
          if (hasArchArg) {
            skipNext = true;
            return false;
          }
          hasArchArg = true;
        }

        return true;
      }
    });
  }

  /**
   * Adds -fsized-deallocation when the standard from the compiler features supports C++14 and the
   * switch is absent; a standard given only as a switch does not trigger it.
   */
  @NotNull
  private static CidrCompilerSwitches addSizedDeallocation(@NotNull CidrCompilerSwitches compilerSwitches, @NotNull OCCompilerSettings compilerSettings) {
    final OCLanguageStandard featureStd =
      (OCLanguageStandard)compilerSettings.getCompilerFeatures().get(OCCompilerFeatures.LANGUAGE_STANDARD);

    if (featureStd != null && featureStd.supports(OCLanguageStandard.CPP14)) {
      List<String> switchesList = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
      if (switchesList.contains("-fsized-deallocation")) {
        return compilerSwitches;
      }
      else {
        ArrayList<String> updatedFlags = new ArrayList<>(switchesList);
        updatedFlags.add("-fsized-deallocation");
        return new CidrCompilerSwitches(updatedFlags);
      }
    }
    else {
      return compilerSwitches;
    }
  }

  /**
   * For MSVC and clang-cl only, rewrites MSVC options into clang driver spelling and drops the
   * ones without an equivalent; other compilers pass through unchanged. An empty result becomes
   * the shared empty switch set.
   */
  private static @NotNull CidrCompilerSwitches filterOutOrFixUnknownArguments(@NotNull CLionCompilationInfo ccInfo,
                                                                              @NotNull CidrCompilerSwitches compilerSwitches) {
    if (ccInfo.getCompilerKind() != MSVCCompilerKind.INSTANCE && ccInfo.getCompilerKind() != ClangClCompilerKind.INSTANCE) {
      return compilerSwitches;
    }

    List<String> filtered = new ArrayList<>();
    List<String> switches = compilerSwitches.getList(CidrCompilerSwitches.Format.RAW);
    boolean addNext = false;
    for (String aSwitch : switches) {
      // Arguments are trimmed first, so surrounding spaces neither break the matching below nor
      // reach clangd.
      String parameter = aSwitch.trim();

      // Set when the previous argument was a detached "/D" or "/FI"; this one is its value and is
      // copied unchanged.
      if (addNext) {
        filtered.add(parameter);
        addNext = false;
        continue;
      }

      // Exact "/D" becomes "-D" and takes the next argument as its value; "/DFOO=1" is handled
      // below as "-DFOO=1".
      if (fixParameterWithArgument(parameter, filtered, "/D", "-D")) {
        addNext = true;
        continue;
      }
      if (fixGluedParameter(parameter, filtered, "/D", "-D")) {
        continue;
      }
      // Same pairing for forced includes: "/FI" followed by "x.h" gives "-include" and "x.h".
      if (fixParameterWithArgument(parameter, filtered, "/FI", "-include")) {
        addNext = true;
        continue;
      }
      // No value follows this option, so addNext stays false.
      if (fixParameterWithArgument(parameter, filtered, "/Zc:char8_t-", "-fno-char8_t")) {
        continue;
      }
      if (fixGluedParameter(parameter, filtered, "/FI", "-include")) {
        continue;
      }
      // "/std:c++17" and "-std:c++17" both become "-std=c++17".
      if (fixGluedParameter(parameter, filtered, "/std:", "-std=")) {
        continue;
      }
      if (fixGluedParameter(parameter, filtered, "-std:", "-std=")) {
        continue;
      }
      //skip MSVC-specific runtime parameters
      if (isMsvcParam(parameter, "MT") || isMsvcParam(parameter, "MTd") || isMsvcParam(parameter, "MD") || isMsvcParam(parameter, "MDd")) {
        continue;
      }
      //skip non-standard parameters which are starting from /
      if (parameter.startsWith("/")) {
        continue;
      }
      // skip things like @vcargs
      if (parameter.startsWith("@")) {
        continue;
      }
      // MSVC warning-level switches have no clang meaning here and are dropped; other -W options
      // such as "-Wall" are kept.
      if (VS_WARNINGS.matcher(parameter).matches()) {
        continue;
      }
      if (parameter.equalsIgnoreCase("-bigobj")) {
        continue;
      }
      filtered.add(parameter);
    }

    return filtered.isEmpty() ? CidrCompilerSwitches.EMPTY : new CidrCompilerSwitches(filtered);
  }

  /**
   * Rewrites an option whose value is glued on, e.g. "/DFOO" with from "/D" gives "-DFOO". The
   * bare option is not matched, leaving it to fixParameterWithArgument.
   */
  private static boolean fixGluedParameter(@NotNull String parameter,
                                           @NotNull List<String> filtered,
                                           @NotNull String from,
                                           @NotNull String to) {
    if (parameter.startsWith(from) && parameter.length() > from.length()) {
      filtered.add(to + parameter.substring(from.length()));
      return true;
    }
    return false;
  }

  /**
   * Matches only the exact option and adds its replacement; the caller decides whether the next
   * argument is its value.
   */
  private static boolean fixParameterWithArgument(@NotNull String parameter,
                                                  @NotNull List<String> filtered,
                                                  @NotNull String from,
                                                  @NotNull String to) {
    if (parameter.equals(from)) {
      filtered.add(to);
      return true;
    }
    return false;
  }

  /**
   * Case-insensitive in both slash and dash forms, e.g. "/md" and "-MD" both match "MD".
   */
  private static boolean isMsvcParam(@NotNull String param, @NotNull String name) {
    return param.equalsIgnoreCase("/" + name) || param.equalsIgnoreCase("-" + name);
  }

  /**
   * If any header search path contains "QtCore", adds the helper's macros directory and its QtCore
   * subdirectory as -I paths; otherwise nothing.
   */
  private static void addQobjectDefsDirectories(@NotNull CLionCompilationInfo info,
                                                @NotNull CidrSwitchBuilder switchBuilder) {
    boolean hasQtCore = false;

    for (HeadersSearchPath path : info.getHeaderPaths()) {
      if (path.getPath().contains(QT_CORE)) {
        hasQtCore = true;
        break;
      }
    }

    if (hasQtCore) {
      switchBuilder.addSingleRaw("-I" + ClangRequestsHelper.getMacrosParentPath());
      switchBuilder.addSingleRaw("-I" +
                                 ClangRequestsHelper.getMacrosParentPath() +

                                 '/' +
                                 QT_CORE);
    }
  }

  /**
   * Uses the root file's parent as the quote-include directory, so #include "x.h" finds files next
   * to the root file; restrictToClang is off.
   */
  private static void addIncludeDirectories(@NotNull CLionCompilationInfo info, @NotNull CidrSwitchBuilder switchBuilder) {
    addIncludeDirectories(info, switchBuilder, info.getRootVirtualFile().getParent(), false);
  }

  /**
   * Adds the quote dir (only when it exists as a directory), each header search path, then each
   * implicit include as a forced include.
   */
  private static void addIncludeDirectories(@NotNull CLionCompilationInfo info,
                                            @NotNull CidrSwitchBuilder switchBuilder,
                                            @Nullable VirtualFile parentDirectory,
                                            boolean restrictToClang) {

    final ClangSwitchBuilder clangSwitchBuilder = new ClangSwitchBuilder(switchBuilder);

    if (parentDirectory != null && parentDirectory.isDirectory()) {
      clangSwitchBuilder.withQuoteIncludePath(parentDirectory.getPath());
    }

    for (HeadersSearchPath path : info.getHeaderPaths()) {
      // With restrictToClang each header path is preceded by "-Xclang", so the path switch goes to
      // the clang front end.
      if (restrictToClang) {
        clangSwitchBuilder.withSwitch("-Xclang");
      }
      clangSwitchBuilder.withHeaderSearchPath(path);
    }

    for (VirtualFile implicitInclude : info.getCompilerSettings().getImplicitIncludes()) {
      clangSwitchBuilder.withForceInclude(implicitInclude.getPath());
    }
  }

  /**
   * Cache key for preparePreprocessorDefines; the record's equality compares the defines list by
   * content and both flags.
   */
  private record PpDefinesCacheKey(@NotNull List<String> defines, boolean usePredefines, boolean useOnlyPredefines) {}

  /**
   * Holds at most 32 prepared texts, each dropped after five minutes without access.
   */
  private static final @NotNull Cache<PpDefinesCacheKey, @NotNull String> ppDefinesCache = Caffeine.newBuilder()
    .maximumSize(32).expireAfterAccess(Duration.ofMinutes(5)).build();

  private static final class ClangCompilationCommand {
    private final @NotNull VirtualFile inputFile;
    private final @NotNull VirtualFile entryFile;
    private final @NotNull String workingDir;
    private final @NotNull String compilerExecutable;
    private final @NotNull List<String> compilerOptions;
    private final @Nullable String preprocessorDefines;

    ClangCompilationCommand(@NotNull VirtualFile inputFile,
                            @NotNull VirtualFile entryFile,
                            @NotNull String workingDir,
                            @NotNull String compilerExecutable,
                            @NotNull List<String> compilerOptions,
                            @Nullable String defines) {
      this.inputFile = inputFile;
      this.entryFile = entryFile;
      this.workingDir = workingDir;
      this.compilerExecutable = compilerExecutable;
      // Wrapped as an unmodifiable view of the given list, so later changes through this field are
      // rejected.
      this.compilerOptions = Collections.unmodifiableList(compilerOptions);
      this.preprocessorDefines = defines;
    }
  }

  //Try check if there is any custom clangd binary
  public static @NotNull Pair<File, Boolean> getClangdPath() {
    // The boolean is true when the path comes from the CLANGD_PATH property or variable, false for
    // the bundled clangd.
    boolean customClangd = true;
    File clangdPath = getCustomClangdPath();
    if (clangdPath == null) {
      clangdPath = getBuiltinClangToolPath(ClangTool.Clangd);
      customClangd = false;
    }
    return Pair.create(clangdPath, customClangd);
  }

  /**
   * No check is made that the file exists; any value found is returned as a File.
   */
  private static @Nullable File getCustomClangdPath() {
    String path = System.getProperty(CLANGD_PATH);
    if (path != null) return new File(path);

    path = System.getenv(CLANGD_PATH);
    if (path != null) return new File(path);

    return null;
  }

  /**
   * Resolves a path inside the bundled clang distribution. When running from sources, clangd
   * itself comes from a prebuilts directory relative to the home path, with "bin/" removed first.
   */
  public static @NotNull File getBuiltinClangPath(@NonNls @NotNull String relativePath) {
    if (PluginManagerCore.isRunningFromSources()
        && (relativePath.equals("bin/clangd")
            ||
            relativePath.equals("bin/clangd.exe"))) {
      relativePath = relativePath.substring("bin/".length());

      final String relPath = CidrPathManager.getPlatformRelativePath(relativePath, true, false);
      return Paths.get(PathManager.getHomePath(), "../../prebuilts/tools/clion/bin/clang", relPath).normalize().toFile();
    }

    return CidrPathManager.getBinPath(ClangUtils.class, "cidr-lang/bin", "clang/" +
                                                                         CidrPathManager.getPlatformRelativePath(relativePath, true, false))
      .toFile();
  }

  public static @NotNull File getBuiltinClangToolPath(@NotNull ClangTool tool) {
    return getBuiltinClangPath("bin/" + tool);
  }

  /**
   * Returns the base path with the clangd revision appended. On first use it runs the bundled
   * clangd for its version and blocks on the result; if the output does not match VERSION_PATTERN,
   * the revision stays empty and the next call tries again.
   */
  public static @NotNull String getWslClangdDirPath(@NotNull Project project) {
    if (clangdRevision.get().isEmpty()) {
      try {
        getClangToolVersionAsync(ClangTool.Clangd, getBuiltinClangToolPath(ClangTool.Clangd).getPath()).thenAccept(
          output -> {
            final Matcher matcher = StringUtil.isNotEmpty(output) ? VERSION_PATTERN.matcher(output) : null;
            if (matcher == null || !matcher.matches()) return;
            // Group 3 of VERSION_PATTERN is the revision token written into the shared field.
            clangdRevision.set(matcher.group(3));
          }
        ).get();
      }
      catch (InterruptedException | ExecutionException e) {
        LOG.warn("Timeout. Could not get clangd revision.");
      }
    }

    return WSL_CLANGD_DIR_BASE_PATH + clangdRevision.get();
  }

  /**
   * Prefers the "include" directory when it exists locally, otherwise "cuda_includes". In WSL mode
   * the existence check is still done on the local directory, but the returned path points into
   * the WSL copy through the converter.
   */
  private static @NotNull @NonNls String getClangCudaHeaderDir(@NotNull ClangUrlConverter converter, @NotNull Project project) {
    final File includeDir = getBuiltinClangPath("include");
    final File cudaIncludesDir = getBuiltinClangPath("cuda_includes");
    final boolean isWSL = converter.isWslMode();

    if (includeDir.exists()) {
      return isWSL ? converter.fromWslPath(getWslClangdDirPath(project) + "/include") : includeDir.getAbsolutePath();
    }
    return isWSL ? converter.fromWslPath(getWslClangdDirPath(project) + "/cuda_includes") : cudaIncludesDir.getAbsolutePath();
  }

  /**
   * In WSL mode this is the plain WSL-side path, with no converter applied.
   */
  public static @NotNull @NonNls String getClangHeaderDir(boolean isWSL, @NotNull Project project) {
    return isWSL ? getWslClangdDirPath(project) + "/include" : getBuiltinClangPath("include").getAbsolutePath();
  }

  private static boolean isWarningOption(@NonNls @NotNull String option) {
    return option.startsWith("-W");
  }

  /**
   * Anything starting "-W" but not "-Wno-" counts as turning a warning on.
   */
  private static boolean isWarningOptionOn(@NonNls @NotNull String warning) {
    assert isWarningOption(warning);
    return !warning.startsWith("-Wno-");
  }

  private static boolean isWarningOptionOff(@NonNls @NotNull String warning) {
    return !isWarningOptionOn(warning);
  }

  /**
   * Strips the on or off prefix: "-Wunused" and "-Wno-unused" both give "unused".
   */
  private static @NotNull @NlsSafe String getWarningName(@NotNull @NlsSafe String warningOption) {
    assert isWarningOption(warningOption);
    return isWarningOptionOn(warningOption) ? warningOption.substring("-W".length()) : warningOption.substring("-Wno-".length());
  }

  /**
   * Inverse of getWarningName for the on form; the input must be a bare name, not an option.
   */
  private static @NotNull @NlsSafe String makeWarningOn(@NotNull @NlsSafe String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-W" + warningOptName;
  }

  private static @NotNull @NlsSafe String makeWarningOff(@NotNull @NlsSafe String warningOptName) {
    assert !isWarningOption(warningOptName);
    return "-Wno-" + warningOptName;
  }

  /**
   * The message supplier runs only when the warning level is enabled; a null message is skipped
   * and any exception from the supplier is swallowed.
   */
  public static void warnClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask){
    if (ClangDebugLevel.isWarnOrMore()){
      try {
        String message = logTask.get();
        if (message != null) {
          logger.warn(message);
        }
      } catch (Throwable ignored) {}
    }
  }
  
  public static void warnClangd(@NotNull Logger logger, @NonNls @NotNull String msg) {
    warnClangd(logger, msg, null);
  }

  /**
   * Logs the message with an optional throwable only when the clangd debug level allows warnings.
   */
  public static void warnClangd(@NotNull Logger logger, @NonNls @NotNull String msg, @Nullable Throwable ex){
    if (ClangDebugLevel.isWarnOrMore()){
      logger.warn(msg, ex);
    }
  }

  public static void infoClangd(@NotNull Logger logger, @NonNls @NotNull String msg){
    if (ClangDebugLevel.isInfoOrMore()){
      logger.info(msg);
    }
  }

  /**
   * Trace messages are written at info level, but only when the trace level is enabled; supplier
   * errors are swallowed.
   */
  public static void traceClangd(@NotNull Logger logger, @NotNull Supplier<@NonNls String> logTask){
    if (ClangDebugLevel.isTraceOrMore()){
      try {
        String message = logTask.get();
        if (message != null) {
          logger.info(message);
        }
      } catch (Throwable ignored) {}
    }
  }

  public static void traceClangd(@NotNull Logger logger, @NonNls @NotNull String msg){
    if (ClangDebugLevel.isTraceOrMore()){
      logger.info(msg);
    }
  }

  /**
   * Creates the project's command map on first use and stores cmdLine under forFile, replacing any
   * earlier entry; getCompilationCommand looks the entry up by the file's path.
   */
  public static void putCustomCommand(@NotNull Project project, @NotNull String forFile, @NotNull List<String> cmdLine){
    Map<String, List<String>> commandsMap = project.getUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS);
    if (commandsMap == null){
      commandsMap = new HashMap<>();
      project.putUserData(ClangDaemonContext.USER_DEFINED_COMPILATION_COMMANDS, commandsMap);
    }
    commandsMap.put(forFile, cmdLine);
  }

  /**
   * Project user-data switches that override settings: each is tri-state, where true or false
   * forces the feature and null falls back to settings or registry.
   */
  private static final @NotNull Key<Boolean> CLANGD_ON = Key.create("CLANGD_ON");
  private static final @NotNull Key<Boolean> CLANGD_INDEXER_ON = Key.create("CLANGD_INDEXER_ON");
  private static final @NotNull Key<Boolean> CLANGD_STATELESS_INDEXER_ON = Key.create("CLANGD_STATELESS_INDEXER_ON");
  private static final @NotNull Key<Boolean> CLANGD_CLANG_TIDY_ON = Key.create("CLANG_TIDY_VIA_CLANGD_ON");
  private static final @NotNull Key<Boolean> CLANGD_NAVIGATION_ON = Key.create("CLANGD_NAVIGATION_ON");
  private static final @NotNull Key<Boolean> CLANGD_PARAMETER_INFO_ON = Key.create("CLANGD_PARAMETER_INFO_ON");

  /**
   * A supported clangd kind and an allowed project are required first; then a forced CLANGD_ON
   * value, or test mode, decides before the clangd settings are read.
   */
  public static boolean isClangdOn(@NotNull Project project) {
    if (!ClangdBridge.isClangdKindSupported(ClangLanguageService.Kind.Clangd)) return false;
    if (!isClangdAllowed(project)) return false;
    // In unit tests an unset key reads as false, so tests must force clangd on explicitly.
    if (ApplicationManager.getApplication().isUnitTestMode() || hasKey(CLANGD_ON, project)) {
      return getKey(CLANGD_ON, project);
    }

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn();
  }

  public static void forceClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_ON, true);
  }

  public static void forceClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_ON, false);
  }

  /**
   * Clears the forced value so isClangdOn falls back to the clangd settings.
   */
  public static void nonForceClangd(@NotNull Project project) {
    project.putUserData(CLANGD_ON, null);
  }

  public static boolean isClangdIndexerOn(@NotNull Project project) {
    if (!ClangdBridge.isClangdKindSupported(ClangLanguageService.Kind.Indexer)) return false;
    if (ApplicationManager.getApplication().isUnitTestMode() || hasKey(CLANGD_INDEXER_ON, project)) {
      return getKey(CLANGD_INDEXER_ON, project);
    }

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isIndexerOn();
  }

  /**
   * Outside tests, with no forced value, the registry flag decides; in tests an unset key gives
   * false.
   */
  public static boolean isClangdStatelessIndexerOn(@NotNull Project project) {
    if (!ClangdBridge.isClangdKindSupported(ClangLanguageService.Kind.StatelessIndexer)) return false;
    if (!ApplicationManager.getApplication().isUnitTestMode() && !hasKey(CLANGD_STATELESS_INDEXER_ON, project)) {
      return Registry.is("clion.clang.clangd.index.stateless.on");
    }
    return getKey(CLANGD_STATELESS_INDEXER_ON, project);
  }

  @TestOnly
  public static void forceClangdIndexerOn(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, true);
  }

  @TestOnly
  public static void forceClangdStatelessIndexerOn(@NotNull Project project) {
    project.putUserData(CLANGD_STATELESS_INDEXER_ON, true);
  }

  @TestOnly
  public static void forceClangdIndexerOff(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, false);
  }

  @TestOnly
  public static void nonForceClangdIndexer(@NotNull Project project) {
    project.putUserData(CLANGD_INDEXER_ON, null);
  }

  /**
   * A forced value wins; otherwise clang-tidy through clangd needs both clangd and the clang-tidy
   * option on in the settings.
   */
  public static boolean isClangTidyViaClangdOn(@NotNull Project project) {
    if (hasKey(CLANGD_CLANG_TIDY_ON, project)) return getKey(CLANGD_CLANG_TIDY_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isClangdOn() && settings.isClangTidyViaClangd();
  }

  @TestOnly
  public static void forceClangTidyViaClangdOn(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, true);
  }

  @TestOnly
  public static void forceClangTidyViaClangdOff(@NotNull Project project) {
    project.putUserData(CLANGD_CLANG_TIDY_ON, false);
  }

  /**
   * True only for a non-null project with a forced value, whichever way it is forced.
   */
  public static boolean isClangTidyViaClangdForced(@Nullable Project project) {
    return project != null && project.getUserData(CLANGD_CLANG_TIDY_ON) != null;
  }

  public static void forceClangdShowErrorsOn(@NotNull Project project) {
    project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, true);
  }

  public static void forceClangdShowErrorsOff(@NotNull Project project) {
    project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, false);
  }

  public static void nonForceClangdShowErrors(@NotNull Project project) {
    project.putUserData(ClangdBridge.CLANGD_SHOW_ERRORS_ON, null);
  }

  public static void forceClangdNavigationOn(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, true);
  }

  public static void forceClangdNavigationOff(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, false);
  }

  public static void stopForcingClangdNavigation(@NotNull Project project) {
    project.putUserData(CLANGD_NAVIGATION_ON, null);
  }

  /**
   * Forced navigation value first, then the settings; missing settings give false.
   */
  public static boolean isNavigationViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_NAVIGATION_ON, project)) return getKey(CLANGD_NAVIGATION_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isNavigationViaClangd();
  }

  public static boolean isParameterInfoViaClangd(@NotNull Project project) {
    if (hasKey(CLANGD_PARAMETER_INFO_ON, project)) return getKey(CLANGD_PARAMETER_INFO_ON, project);

    final ClangdSettings settings = ClangdSettings.getInstance(project);
    return settings != null && settings.isParameterInfoViaClangd();
  }

  /**
   * Reports only whether a value is set, not what it is; a null project gives false.
   */
  public static boolean hasKey(@NotNull Key<?> projectKey, @Nullable Project project) {
    if (project != null) {
      return project.getUserData(projectKey) != null;
    }

    return false;
  }

  /**
   * Null project or unset key give false, so callers use hasKey first to tell "forced off" from
   * "not forced".
   */
  public static boolean getKey(@NotNull Key<Boolean> projectKey, @Nullable Project project) {
    if (project != null) {
      final Boolean forced = project.getUserData(projectKey);
      if (forced != null) return forced;
    }

    return false;
  }

  /**
   * Divides by 1024 until the value is below 1024 or the largest suffix is reached; 1536 gives
   * "1.50 KB" and 5 gives "5.00 B". String.format uses the default locale for the decimal
   * separator.
   */
  public static @NotNull String renderHumanReadableSize(long bytes) {
    String[] suffix = {"B","KB", "MB", "GB", "TB"};
    int i = 0;
    double dblBytes = bytes;

    while (dblBytes >= 1024 && i < suffix.length - 1) {
      dblBytes /= 1024;
      i++;
    }

    return String.format("%.2f %s", dblBytes, suffix[i]);
  }

  /**
   * Waits through the concurrency helper that honours cancellation and write actions, then calls
   * the supplier on the calling thread; a null supplier gives null.
   */
  public static <T> @Nullable T waitForClangFuture(@NotNull Future<? extends Supplier<? extends T>> future) throws ExecutionException {
    Supplier<? extends T> supplier = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(future, "clang future");
    return supplier != null ? supplier.get() : null;
  }

  /**
   * Counts as a server-side error: any JSON-RPC exception, or a response error whose message is
   * exactly "invalid AST" or starts with "Request cancelled".
   */
  private static boolean isServerException(@NotNull ExecutionException ex) {
    return ex.getCause() instanceof JsonRpcException ||
           ex.getCause() instanceof ResponseErrorException && Objects.equals("invalid AST", ex.getCause().getMessage()) ||
           ex.getCause() instanceof ResponseErrorException && ex.getCause().getMessage() != null &&
           ex.getCause().getMessage().startsWith("Request cancelled");
  }

  /**
   * Server errors are logged once as warnings, timeouts as warnings each time, and anything else
   * as an error.
   */
  public static void logServerException(@NotNull Logger logger, @NotNull String message, @NotNull ExecutionException ex) {
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, message, ex);
    }
    else if (ex.getCause() instanceof TimeoutException) {
      logger.warn(message, ex);
    }
    else {
      logger.error(message, ex);
    }
  }

  /**
   * Server errors are logged once and swallowed; any other execution failure is thrown back to the
   * caller.
   */
  public static void logIfServerExceptionOrRethrow(@NotNull ExecutionException ex) throws ExecutionException {
    if (isServerException(ex)) {
      CidrLogService.logOnce(Level.WARNING, ex.getMessage(), ex);
    }
    else {
      throw ex;
    }
  }

  public static void subscribeToStyleChanges(@NotNull ClangdLanguageServiceProvider provider, @NotNull Project project) {
    // Holds the last-seen header extension string so the listener can tell real changes from
    // unrelated style edits.
    final Ref<String> headerExtensions = new Ref<>(getCurrentHeaderExtensions(project));
    CodeStyleSettingsManager.getInstance(project).subscribe(new CodeStyleSettingsListener() {
      @Override
      public void codeStyleSettingsChanged(@NotNull CodeStyleSettingsChangeEvent event) {
        final String currentHeaderExtensions = getCurrentHeaderExtensions(project);

        // Only a change in the header extension list matters; if the server is running it is shut
        // down, and nothing happens when it has not started.
        if (!currentHeaderExtensions.equals(headerExtensions.get())) {
          headerExtensions.set(currentHeaderExtensions);

          ClangLanguageService service = provider.getIfStarted();
          if (service != null) {
            service.shutDownServer();
          }
        }
      }
    });
  }

  /**
   * Joins each pair's header extension with a trailing ';', e.g. "h;hpp;"; an empty list gives an
   * empty string.
   */
  public static String getCurrentHeaderExtensions(@NotNull Project project) {
    List<FileExtensionPair> extensionPairs = ClangdBridge.getFileExtensions(project);
    final StringBuilder headerExtBuilder = new StringBuilder();
    for (FileExtensionPair extensionPair : extensionPairs) {
      headerExtBuilder.append(extensionPair.myHeaderExt).append(';');
    }

    return headerExtBuilder.toString();
  }

  /**
   * Builds JSON of the form {"Checks": checks, "CheckOptions": [{"key": name, "value": value},
   * ...]}, keeping the order of checkOptions.
   */
  public static @NotNull @NlsSafe String getClangTidyConfig(@NlsSafe @NotNull String checks,
                                                            @NotNull List<ClangTidyCheckOption> checkOptions) {
    final JsonObject rootObject = new JsonObject();
    rootObject.addProperty("Checks", checks);

    final JsonArray checkOptionsObject = new JsonArray();
    for (ClangTidyCheckOption checkOption : checkOptions) {
      checkOptionsObject.add(toJsonObject(checkOption));
    }

    rootObject.add("CheckOptions", checkOptionsObject);
    return rootObject.toString();
  }

  private static @NotNull JsonElement toJsonObject(@NotNull ClangTidyCheckOption check) {
    final JsonObject jsonObject = new JsonObject();

    jsonObject.addProperty("key", check.getOptionName());
    jsonObject.addProperty("value", check.getOptionValue());

    return jsonObject;
  }

  /**
   * Completes each future with the outcome of the other one, whichever finishes first.
   */
  public static <T> void tie(@NotNull CompletableFuture<T> first, @NotNull CompletableFuture<T> second) {
    propagate(first, second);
    propagate(second, first);
  }

  /**
   * Copies from's result or exception into to, unless to is already done; with tie, whichever
   * future finishes first fixes both, and the later completion is ignored.
   */
  private static <T> void propagate(@NotNull CompletableFuture<T> from, @NotNull CompletableFuture<T> to) {
    from.whenComplete((res, ex) -> {
      if (!to.isDone()) {
        if (ex != null) {
          to.completeExceptionally(ex);
        } else {
          to.complete(res);
        }
      }
    });
  }

  /**
   * Logs the check, then delegates to the Kotlin helper; the future completes with the tool's
   * version output.
   */
  public static @NotNull CompletableFuture<String> getClangToolVersionAsync(@NotNull ClangTool tool, @NotNull String path) {
    LOG.info("Checking " + tool + " version (" + path + ")");
    return ClangToolsUtilKt.getClangToolVersion(path);
  }

  /**
   * Null document gives 0 preamble lines.
   */
  public static int skipPreamble(@Nullable Document document) {
    return document != null ? skipPreamble(document.getImmutableCharSequence()) : 0;
  }

  /**
   * Counts the lines before the first code token: directives (with continuations), block and line
   * comments and blank lines are skipped. E.g. "#include <a>\n#include <b>\nint x;" stops at "int"
   * and returns 2.
   */
  public static int skipPreamble(@Nullable CharSequence sequence) {
    if (sequence == null) return 0;

    int i = 0;
    while (i < sequence.length()) {
      final char chr = sequence.charAt(i);
      int nextI;

      // A directive is consumed through the newline that ends it, so the next loop turn starts at
      // the following line.
      if (chr == '#') {
        i = skipDirective(sequence, i);
      }
      else if ((nextI = skipBlockComment(sequence, i)) != i) {
        i = nextI;
      }
      else if ((nextI = skipLineComment(sequence, i)) != i) {
        i = nextI;
      }
      else if (chr == '\n') {
        // Leading spaces and tabs on the next line are skipped; other characters, including the
        // first code token, stop the loop.
        i = nextSignificantChar(sequence, i + 1);
      }
      else {
        break;
      }
    }

    // The result is the number of newlines before the stop position, not a character offset.
    int lines = 0;
    for (int k = 0; k < i; k++) {
      if (sequence.charAt(k) == '\n') lines++;
    }

    return lines;
  }

  /**
   * Returns the index just past the newline ending the directive. Comments and quoted literals
   * inside it are skipped as units, so a "//" inside a string does not end the scan early; the end
   * of the text returns its length.
   */
  private static int skipDirective(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '#')) {
      i++;
      while (i < sequence.length()) {
        int nextI;
        if ((nextI = skipBlockComment(sequence, i)) != i) {
          i = nextI;
        }
        else if ((nextI = skipLineComment(sequence, i)) != i) {
          i = nextI;
        }
        else if ((nextI = skipCharLiteral(sequence, i)) != i) {
          i = nextI;
        }
        else if ((nextI = skipStringLiteral(sequence, i)) != i) {
          i = nextI;
        }
        else if (i < sequence.length() && sequence.charAt(i) == '\n') {
          // A backslash before the newline, ignoring trailing spaces or tabs, continues the
          // directive on the next line.
          final int prevIndex = prevSignificantChar(sequence, i - 1);
          if (sequence.charAt(prevIndex) != '\\') return i + 1;
          i = nextSignificantChar(sequence, i + 1);
        }
        else {
          i = nextSignificantChar(sequence, i + 1);
        }
      }
    }
    return i;
  }

  private static int skipBlockComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "/*")) {
      i += 2;
      while (i < sequence.length()) {
        if (StringUtil.startsWith(sequence, i, "*/")) {
          return i + 2;
        }
        i++;
      }
    }

    return i;
  }

  /**
   * Returns the index after the next unescaped newline, or the text length.
   */
  private static int skipLineComment(@NotNull CharSequence sequence, int i) {
    if (StringUtil.startsWith(sequence, i, "//")) {
      return skipUntil(sequence, i, '\n');
    }
    else {
      return i;
    }
  }

  /**
   * Skips from an opening double quote to just past its closing quote, honouring backslash
   * escapes.
   */
  private static int skipStringLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '\"')) {
      return skipUntil(sequence, i + 1, '\"');
    }
    else {
      return i;
    }
  }

  private static int skipCharLiteral(@NotNull CharSequence sequence, int i) {
    if (startsWith(sequence, i, '\'')) {
      return skipUntil(sequence, i + 1, '\'');
    }
    else {
      return i;
    }
  }

  /**
   * Skips spaces and tabs but stops at a newline, which directive scanning needs to see.
   */
  private static int nextSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i < sequence.length()) {
      final char c = sequence.charAt(i);
      if (Character.isWhitespace(c) && c != '\n') {
        i++;
      }
      else {
        break;
      }
    }
    return i;
  }

  /**
   * Walks back over non-newline whitespace but never below index 0.
   */
  private static int prevSignificantChar(@NotNull CharSequence sequence, int i) {
    while (i > 0) {
      final char c = sequence.charAt(i);
      if (Character.isWhitespace(c) && c != '\n') {
        i--;
      }
      else {
        break;
      }
    }
    return i;
  }

  /**
   * Returns the index after the first unescaped c, or the text length; a backslash makes the next
   * significant character count as escaped.
   */
  private static int skipUntil(@NotNull CharSequence sequence, int i, char c) {
    boolean escape = false;
    while (i < sequence.length()) {
      final char chr = sequence.charAt(i);
      if (escape) {
        escape = false;
      }
      else if (chr == '\\') {
        escape = true;
      }
      else if (chr == c) {
        return i + 1;
      }
      i = nextSignificantChar(sequence, i + 1);
    }
    return i;
  }

  private static boolean startsWith(@NotNull CharSequence seq, int index, char c) {
    return index < seq.length() && seq.charAt(index) == c;
  }

  /**
   * Returns the identifier range around offset, or null when offset is outside the text or not on
   * an identifier character. E.g. in "x 12ab" at the 'b', the scan goes back to '1', skips the
   * digits to 'a' and returns the range of "ab".
   */
  public static @Nullable TextRange findIdentifierRange(@NotNull CharSequence text, int offset) {
    if (offset >= 0 && offset < text.length() && isCppIdentifierPart(text.charAt(offset))) {
      int curOffset = offset;
      // Walks left to the first character of the run of identifier characters; curOffset may end
      // at -1 before the increment below.
      while (curOffset >= 0 && isCppIdentifierPart(text.charAt(curOffset))) {
        curOffset--;
      }

      curOffset++;
      // Leading digits are skipped, but never past offset itself.
      while (Character.isDigit(text.charAt(curOffset)) && curOffset < offset) {
        curOffset++;
      }

      // If the character left after the digits cannot start an identifier (a digit at offset), no
      // range is returned.
      if (isCppIdentifierStart(text.charAt(curOffset))) {
        int startRange = curOffset;
        curOffset = offset;
        while (curOffset < text.length() && isCppIdentifierPart(text.charAt(curOffset))) {
          curOffset++;
        }

        int endRange = curOffset;
        return new TextRange(startRange, endRange);
      }
    }

    return null;
  }

  private static boolean isCppIdentifierPart(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private static boolean isCppIdentifierStart(char c) {
    return Character.isLetter(c) || c == '_';
  }

  /**
   * Shared flag read by clangdCopyInWslExists; while it is true the WSL copy is reported as
   * missing.
   */
  private static final @NotNull AtomicBoolean copyToWSLInProgress = new AtomicBoolean(false);

  /**
   * Builds the UNC path of the WSL clangd directory for the given distribution, e.g. prefix + id +
   * "/tmp/clangd<rev>", and checks it on the Windows side.
   */
  public static boolean clangdCopyInWslExists(@NotNull String wslMsId, @NotNull Project project) {
    if (copyToWSLInProgress.get()) return false;
    final String tmpWslClangdPath = getSystemIndependentUNCPrefix() + wslMsId + getWslClangdDirPath(project);
    return FileUtil.exists(tmpWslClangdPath);
  }

  /**
   * Windows 11 and newer use the wsl.localhost form; older systems use the wsl$ form.
   */
  public static @NotNull String getSystemIndependentUNCPrefix() {
    return SystemInfo.isWin11OrNewer ? SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX : SYSTEM_INDEPENDENT_UNC_PREFIX;
  }

  public static boolean startsWithAnyUNCPrefix(@NotNull String path) {
    return path.startsWith(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX) || path.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX);
  }

  public static @NotNull String pathWithoutUNCPrefix(@NotNull String path) {
    // strip either of the known wsl unc prefixes
    if (path.startsWith(SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX)) {
      return path.substring(ClangUtils.SYSTEM_INDEPENDENT_WSL_LOCALHOST_PREFIX.length());
    }
    if (path.startsWith(SYSTEM_INDEPENDENT_UNC_PREFIX)) {
      return path.substring(ClangUtils.SYSTEM_INDEPENDENT_UNC_PREFIX.length());
    }
    return path;
  }
}
