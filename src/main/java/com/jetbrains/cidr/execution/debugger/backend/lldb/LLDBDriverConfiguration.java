/*
 * Configures the LLDB debugger backend. It finds the per-architecture LLDBFrontend executable and
 * the liblldb library, bundled or custom, and builds the frontend command line with an environment
 * tuned per OS: library and Python search paths, formatter flags, symbol paths and crash-dump
 * settings. createLLDBFrontendCommandLine is the shared core. readToolVersion adds "--version" to
 * it for a one-line probe, and createDriverCommandLine adds the driver port and the optional
 * "--debug" flag. setupCrashDumpStrategy has to run before the command line is built for its dump
 * path to reach the environment. getCrashDumpPath later reports that path only once a file exists
 * there.
 */
package com.jetbrains.cidr.execution.debugger.backend.lldb;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.util.Expirable;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.UserDataHolderEx;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.CpuArch;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.ArchitectureType;
import com.jetbrains.cidr.ToolVersion;
import com.jetbrains.cidr.execution.CidrRunProcessUtil;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerLog;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerPathManager;
import com.jetbrains.cidr.execution.debugger.CidrDebuggerSettings;
import com.jetbrains.cidr.execution.debugger.MacOsSymbolSettings;
import com.jetbrains.cidr.execution.debugger.NtSymbolPathEntry;
import com.jetbrains.cidr.execution.debugger.NtSymbolSettings;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriverConfiguration;
import com.jetbrains.cidr.execution.debugger.backend.EvaluationContext;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLThread;
import com.jetbrains.cidr.execution.debugger.backend.lldb.formatters.LLDBNatvisLoader;
import com.jetbrains.cidr.execution.debugger.backend.lldb.lang.LLDBLanguage;
import com.jetbrains.cidr.execution.debugger.formatters.natvis.NatvisLoader;
import com.jetbrains.cidr.system.HostMachine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LLDBDriverConfiguration extends DebuggerDriverConfiguration {
  /**
   * Anchored at the start, so it matches only strings that begin with a dotted number of at least
   * two parts. For example, "15.0.7-jb" captures "15.0.7" and drops the suffix.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^([\\d]+\\.[\\d]+(?:\\.[\\d]+)*).*");
  // The pseudo console API requires Windows build 17763 or newer
  private static final boolean isWindowsPseudoConsoleApiAvailable = Objects.requireNonNullElse(SystemInfo.getWinBuildNumber(), 0L) >= 17763L;

  /**
   * Process-wide flag shared by every configuration; configureDriverCommandLine reads it to decide
   * whether the driver gets "--debug".
   */
  private static boolean ourIsDebugModeEnabled = false;

  public static final String _NT_SYMBOL_PATH = "_NT_SYMBOL_PATH";

  /**
   * Where the frontend should write a dump and whether it is full or normal; passed to the
   * frontend only through environment variables.
   */
  private record CrashDumpStrategy(@NotNull Path pathForDump, boolean isFullDump) {
  }

  /**
   * Stays null unless setupCrashDumpStrategy succeeds, in which case no dump variables are added
   * to the environment.
   */
  private @Nullable CrashDumpStrategy crashDumpStrategy = null;

  public static void setDebugMode(boolean enabled) {
    ourIsDebugModeEnabled = enabled;
  }

  public static boolean isDebugModeEnabled() {
    return ourIsDebugModeEnabled;
  }

  /**
   * When non-null, it replaces the bundled library lookup on Linux and macOS, makes command-line
   * creation fail on Windows, and is appended to the designator.
   */
  private @Nullable String myCustomLLDBPath;

  /**
   * Read once per instance at construction; only the Windows branch of
   * createLLDBFrontendCommandLine uses it.
   */
  protected final boolean isLegacyHandleInheritanceMode =
    Registry.is("cidr.debugger.bundled.launchInferiorsWithHandlesInheriting");

  @Override
  public @NotNull @NlsSafe String getDriverName() {
    return "LLDB";
  }

  /**
   * Any non-ARM64 host, including a 32-bit one, maps to X86_64.
   */
  public static @NotNull ArchitectureType getDefaultTargetArchitecture() {
    return CpuArch.isArm64() ? ArchitectureType.ARM64 : ArchitectureType.X86_64;
  }

  public @Nullable String readVersion() {
    ToolVersion version = readToolVersion();
    return version == null ? null : version.toCompactString();
  }

  public @NotNull Path getLogDirectory() {
    // In unit-test mode with no explicit log path property, logs go to "testlog" under the system
    // directory; otherwise the regular log directory is used.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      String logProperty = System.getProperty(PathManager.PROPERTY_LOG_PATH);
      if (logProperty == null) {
        return PathManager.getSystemDir().resolve("testlog");
      }
    }

    return PathManager.getLogDir();
  }

  /**
   * Runs the frontend for the default architecture with "--version" and reads one line with a
   * 10-second timeout. It returns null when the launch fails or nothing is read.
   */
  public @Nullable ToolVersion readToolVersion() {
    GeneralCommandLine cliForVeryFirstLLDBInstance = null;
    String version = null;
    try {
      cliForVeryFirstLLDBInstance = createLLDBFrontendCommandLine(getDefaultTargetArchitecture());
      cliForVeryFirstLLDBInstance.addParameter("--version");
      version = CidrRunProcessUtil.readOneLineWithProgress(cliForVeryFirstLLDBInstance, 10000);
    }
    catch (ExecutionException e) {
      CidrDebuggerLog.LOG.info("Cannot read LLDB version", e);
      return null;
    }
    finally {
      // Runs on every path, including when createLLDBFrontendCommandLine threw and the variable is
      // still null.
      CustomLLDBSupportKt.deleteTempFiles(cliForVeryFirstLLDBInstance);
    }

    if (version == null) {
      return null;
    }
    return parseVersion(version);
  }

  public static @NotNull ToolVersion parseVersion(@NotNull String displayVersion) {
    return ToolVersion.parse(displayVersion, VERSION_PATTERN);
  }

  @Override
  public boolean supportsTerminalEmulation() {
    // Always true off Windows; on Windows it needs the pseudo console API, and a missing build
    // number counts as 0.
    return !SystemInfo.isWindows || isWindowsPseudoConsoleApiAvailable;
  }

  @Override
  public @NotNull LLDBDriver createDriver(@NotNull DebuggerDriver.Handler handler, @NotNull ArchitectureType architectureType)
    throws ExecutionException {
    return new LLDBDriver(handler, this, architectureType);
  }

  /**
   * Prefixes the path with the architecture directory. An unmapped architecture falls back to the
   * current VM CPU architecture. For example, (X86_64, "bin/lldb") gives "x64/bin/lldb". It throws
   * only when the fallback is unmapped as well.
   */
  protected static @NotNull String getPathForArch(@NotNull ArchitectureType architectureType, @NotNull String path) {
    String archDirName = getArchDirName(architectureType);
    if (archDirName == null) {
      archDirName = getArchDirName(ArchitectureType.forVmCpuArch(CpuArch.CURRENT));
    }

    if (archDirName == null) {
      throw new UnsupportedOperationException("Unable to locate bundled LLDB for architecture " + architectureType);
    }
    return archDirName + "/" + path;
  }

  private static @Nullable String getArchDirName(@NotNull ArchitectureType architectureType) {
    // Only I386, X86_64 and ARM64 have a directory; every other architecture yields null, so
    // callers fall back or throw.
    return switch (architectureType) {
      case I386 -> "x86";
      case X86_64 -> "x64";
      case ARM64 -> "aarch64";
      default -> null;
    };
  }

  protected @NotNull File getLLDBFrameworkFile(@NotNull ArchitectureType architectureType) {
    return getBundledLLDBFrameworkFile(architectureType);
  }
  protected @NotNull File getLLDBFrontendFile(@NotNull ArchitectureType architectureType) {
    // The registry flag forces the frontend to be looked up inside the plugin rather than
    // elsewhere.
    boolean forceLookForBinariesInsidePlugin = Registry.is("cidr.debugger.use.lldbfrontend.from.plugin");
    return getLLDBFrontendFile(architectureType, forceLookForBinariesInsidePlugin);
  }

  protected @NotNull File getLLDBFrontendFile(@NotNull ArchitectureType architectureType, boolean forceLookForBinariesInsidePlugin) {
    // On macOS the frontend sits directly in the architecture directory; elsewhere it is under
    // bin. For example, ARM64 on Linux resolves "aarch64/bin/LLDBFrontend".
    return this.getLLDBBinFile(getPathForArch(architectureType,
                                              SystemInfo.isMac ?
                                              "LLDBFrontend" :
                                              (SystemInfo.isWindows ? "bin/LLDBFrontend.exe" : "bin/LLDBFrontend")), forceLookForBinariesInsidePlugin);
  }

  protected @NotNull File getLLDBBinFile(@NotNull String relativePath, boolean forceLookForBinariesInsidePlugin) {
    return CidrDebuggerPathManager.getLLDBBinFile(relativePath, null, false, "lldb", forceLookForBinariesInsidePlugin);
  }

  protected @NotNull File getBundledLLDBFrameworkFile(ArchitectureType architectureType) {
    // The first path is the library itself (LLDB.framework, liblldb.dll or liblldb.so); the second
    // is the macOS Resources or bin directory. Unlike the frontend, plugin lookup is never forced
    // here.
    return CidrDebuggerPathManager.getLLDBBinFile(
      getPathForArch(architectureType, SystemInfo.isMac ? "LLDB.framework" : (SystemInfo.isWindows ? "bin/liblldb.dll" : "lib/liblldb.so")),
      getPathForArch(architectureType, SystemInfo.isMac ? "LLDB.framework/Resources" : "bin"), false, "lldb", false);
  }

  public static boolean hasBundledLLDB() {
    // Uses a throwaway default configuration and checks only the default-architecture library, not
    // the frontend.
    return new LLDBDriverConfiguration().getBundledLLDBFrameworkFile(getDefaultTargetArchitecture()).exists();
  }

  @Override
  public @NotNull GeneralCommandLine createDriverCommandLine(@NotNull DebuggerDriver driver, @NotNull ArchitectureType architectureType)
    throws ExecutionException {
    GeneralCommandLine result = createLLDBFrontendCommandLine(architectureType);
    // The cast requires a driver produced by createDriver; any other DebuggerDriver fails with
    // ClassCastException. The port follows the shared setup so it lands after it on the command
    // line.
    result.addParameter(String.valueOf(((LLDBDriver)driver).getPort()));
    configureDriverCommandLine(result);
    return result;
  }

  /**
   * Fails early if the frontend is missing. A missing library is an error only when no custom LLDB
   * path is set. All later steps write into the command's own environment map.
   */
  private @NotNull GeneralCommandLine createLLDBFrontendCommandLine(@NotNull ArchitectureType architectureType) throws ExecutionException {
    File frontendExecutable = getLLDBFrontendFile(architectureType);
    if (!frontendExecutable.exists()) {
      throw new ExecutionException(LLDBBundle.message("error.lldbfrontend.not.found", frontendExecutable.getAbsolutePath()));
    }

    GeneralCommandLine result = new GeneralCommandLine().withExePath(frontendExecutable.getAbsolutePath());

    Map<String, String> env = result.getEnvironment();

    // Read once into a local so every OS branch below sees the same value.
    String customLldbPath = myCustomLLDBPath;
    File lldbFrameworkFile = getLLDBFrameworkFile(architectureType);
    if (customLldbPath == null && !lldbFrameworkFile.exists()) {
      throw new ExecutionException(LLDBBundle.message("error.lldb.library.not.found", lldbFrameworkFile));
    }

    if (SystemInfo.isLinux) {
      if (customLldbPath != null) {
        CustomLLDBSupportKt.initCustomLinuxLldb(result, customLldbPath);
      }
      else {
        // Points the loader at the bundled library's directory; this replaces any LD_LIBRARY_PATH
        // already set on this command.
        env.put("LD_LIBRARY_PATH", lldbFrameworkFile.getParent());
      }
    }
    else if (SystemInfo.isWindows) {
      if (customLldbPath != null) {
        throw new ExecutionException(LLDBBundle.message("error.customLldb.notSupportedOnWindows"));
      }
      // Search order is library directory, then frontend directory if it differs, then the parent
      // PATH. Because a PATH entry here replaces the inherited one, the parent value is appended
      // last so bundled DLLs win but system tools remain reachable.
      File lldbFrameworkDir = lldbFrameworkFile.getParentFile();
      PathEnvironmentVariableUtil.appendSearchPath(env, "PATH", lldbFrameworkDir.getPath());

      File lldbFrontendDir = frontendExecutable.getParentFile();
      if (!FileUtil.filesEqual(lldbFrontendDir, lldbFrameworkDir)) {
        PathEnvironmentVariableUtil.appendSearchPath(env, "PATH", lldbFrontendDir.getPath());
      }

      String parentPATH = result.getParentEnvironment().get("PATH");
      if (parentPATH != null) {
        PathEnvironmentVariableUtil.appendSearchPath(env, "PATH", parentPATH);
      }

      // A python3*.zip next to liblldb, if present, is added to PYTHONPATH for the frontend's
      // embedded Python.
      File pythonZip = findWindowsPythonZip(lldbFrameworkDir);
      if (pythonZip != null) {
        PathEnvironmentVariableUtil.appendSearchPath(env, "PYTHONPATH", pythonZip.getPath());
      }

      if (isLegacyHandleInheritanceMode) {
        env.put("JB_LLDB_LAUNCH_INFERIORS_WITH_HANDLES_INHERITING", "1");
      }
    }
    else if (SystemInfo.isMac) {
      if (customLldbPath != null) {
        CustomLLDBSupportKt.initCustomMacLldb(result, customLldbPath);
      }
      else {
        // Parent of LLDB.framework, so the frontend loads the bundled framework.
        env.put("DYLD_FRAMEWORK_PATH", lldbFrameworkFile.getParent());
      }

      // Asks Foundation not to buffer output, so frontend output arrives without delay.
      env.put("NSUnbufferedIO", "YES");
    }

    // Python writes its bytecode caches under the IDE system directory instead of beside the
    // bundled scripts.
    Path pythonCache = PathManager.getSystemDir().resolve("cidr.debugger.python.cache");
    env.put("PYTHONPYCACHEPREFIX", pythonCache.toString());

    // isUnix covers both Linux and macOS, so Windows never gets these Python helper paths. The
    // user-data flag travels with the command line for the driver to read.
    if (SystemInfo.isUnix) {
      if (useSTLRenderers()) {
        result.putUserData(LLDBDriver.ENABLE_STL_RENDERERS, true);

        PathEnvironmentVariableUtil.appendSearchPath(
          env,
          "PYTHONPATH",
          CidrDebuggerPathManager.getBundledLLDBSTLPrettyPrinters().getAbsolutePath());
      }

      if (getNatvisMode() != NatvisMode.DISABLED) {
        PathEnvironmentVariableUtil.appendSearchPath(
          env,
          "PYTHONPATH",
          CidrDebuggerPathManager.getBundledJBFormattersHelpers().getAbsolutePath());

        PathEnvironmentVariableUtil.appendSearchPath(
          env,
          "PYTHONPATH",
          CidrDebuggerPathManager.getBundledLLDBFormattersHelpers().getAbsolutePath());
      }
    }

    // Applies on every OS; with the default getNatvisMode this variable is always set unless a
    // subclass overrides the mode.
    if (getNatvisMode() == NatvisMode.PREFER_BUILTIN_RENDERERS) {
      env.put("LLDB_NATVIS_PRIORITIZE_CPP_BUILTIN_FORMATTERS", "1");
    }

    if (SystemInfo.isLinux) {
      // point LLDB to the python located next to the bundled lldb binary
      File lldbExecutableInIdeBin = getLLDBBinFile(getPathForArch(architectureType, "bin/lldb"), false);
      // Set only when a bundled bin/lldb exists; the Python path is the sibling "python" in the
      // same bin directory.
      if (lldbExecutableInIdeBin.exists()) {
        File binDir = lldbExecutableInIdeBin.getParentFile();
        env.put("JB_LLDB_PYTHON_PROGRAM_PATH", new File(binDir, "python").getAbsolutePath());
      }
    }

    // Both flags default to false here; subclasses turn them on by overriding.
    if (disableASLR()) {
      env.put("LLDB_LAUNCH_FLAG_DISABLE_ASLR", "1");
    }
    if (useRustTypeSystem()) {
      env.put("LLDB_USE_RUST_TYPE_SYSTEM", "1");
    }
    if (SystemInfo.isWindows) {
      NtSymbolSettings srvSettings = CidrDebuggerSettings.getInstance().getNtSymbolSettings();
      // Always set on Windows, even to an empty string when symbol servers are off, which
      // overrides any inherited value.
      String envNtSymbolPath = srvSettings.getUseNtSymbolServers() ? buildNtSymbolPath(srvSettings) : "";
      env.put(_NT_SYMBOL_PATH, envNtSymbolPath);
    }
    if (SystemInfo.isMac) {
      MacOsSymbolSettings macSettings = CidrDebuggerSettings.getInstance().getMacOSSymbolSettings();
      if (macSettings.getLoadDSymNearBinaries()) {
        env.put("JB_LLDB_LOOK_FOR_DSYM", "1");
      }
    }

    if (crashDumpStrategy != null) {
      // A full dump wins when setupCrashDumpStrategy saw both options enabled.
      String dumpType = crashDumpStrategy.isFullDump ? "FULL" : "NORMAL";

      env.put("JB_LLDB_CRASH_DUMP_PATH", crashDumpStrategy.pathForDump.toString());
      env.put("JB_LLDB_CRASH_DUMP_TYPE", dumpType);
    }

    // Runs last, after every environment entry has been added.
    setupCommonParameters(result);
    return result;
  }

  /**
   * Called only for the driver command line, so the version probe never receives "--debug".
   */
  protected void configureDriverCommandLine(@NotNull GeneralCommandLine result) {
    if (isDebugModeEnabled()) {
      result.addParameter("--debug");
    }
  }

  @ApiStatus.Internal
  public @NotNull DebuggerDriverConfiguration setupCrashDumpStrategy() {
    // Crash dumps are only generated for a local Windows host
    try {
      // Leaves the configuration unchanged on any non-Windows, remote or WSL host and returns it
      // for chaining.
      HostMachine machine = getHostMachine();
      if ((machine.getOs() != OS.Windows) || machine.isRemote() || machine.isWsl()) {
        return this;
      }

      RegistryValue registryValue = Registry.get("cidr.debugger.lldb.generateCrashDumpOnCrash");
      // "Full" takes precedence over "Normal"; with neither enabled, no strategy is stored.
      boolean isFullDump = registryValue.isOptionEnabled("Full");
      boolean isNormalDump = registryValue.isOptionEnabled("Normal");
      if (isFullDump || isNormalDump) {
        // Only a random path is reserved and its parent created; the dump file itself is written
        // later by the frontend on a crash.
        File dumpFile = FileUtil.generateRandomTemporaryPath("JB_LldbDump_", ".dmp");
        Files.createDirectories(dumpFile.getParentFile().toPath());
        crashDumpStrategy = new CrashDumpStrategy(dumpFile.toPath(), isFullDump);
      }
    }
    catch (Throwable e) {
      // Any failure, including I/O, is logged as an error and leaves crashDumpStrategy unchanged.
      CidrDebuggerLog.LOG.error("Failed to setup crashdump strategy", e);
    }

    return this;
  }

  /**
   * Builds server entries, then the cache entry, then plain paths, each ending in ";". With cache
   * "C", enabled server "S" and enabled path "P", it yields "srv*C*S;cache*C;P;". A blank cache
   * uses the default path; disabled or blank entries are skipped; "cache*" is always present.
   */
  private static @NotNull String buildNtSymbolPath(@NotNull NtSymbolSettings srvSettings) {
    StringBuilder result = new StringBuilder();
    String cachePath = srvSettings.getNtSymbolCache().trim();
    if (cachePath.isEmpty()) {
      cachePath = NtSymbolSettings.getDefaultSymbolCachePath();
    }

    for(NtSymbolPathEntry entry : srvSettings.getNtSymbolServers()) {
      if (entry.isEnabled()) {
        String url = entry.getUrl().trim();
        if (!url.isEmpty()) {
          result.append("srv*");
          result.append(cachePath);
          result.append("*");
          result.append(url);
          result.append(";");
        }
      }
    }

    result.append("cache*");
    result.append(cachePath);
    result.append(";");

    for(NtSymbolPathEntry entry : srvSettings.getNtSymbolPaths()) {
      if (entry.isEnabled()) {
        String url = entry.getUrl().trim();
        if (!url.isEmpty()) {
          result.append(url);
          result.append(";");
        }
      }
    }

    return result.toString();
  }

  @Override
  public @NotNull EvaluationContext createEvaluationContext(@NotNull DebuggerDriver driver,
                                                           @Nullable Expirable expirable,
                                                           @NotNull LLThread thread,
                                                           @NotNull LLFrame frame,
                                                           @NotNull UserDataHolderEx cacheHolder) {
    return new LLDBEvaluationContext(driver, expirable, thread, frame, cacheHolder);
  }

  @Override
  public boolean supportsArrayEvaluation() {
    return true;
  }

  @Override
  public boolean isCodeFragmentEvaluationSupported() {
    return true;
  }

  /**
   * Registry-driven; read on every call, so toggling the key takes effect without a new
   * configuration.
   */
  public boolean isStaticVarsLoadingEnabled() {
    return Registry.is("cidr.debugger.lldb.statics");
  }

  /**
   * Default off; overriding it adds the ASLR-disable variable to the frontend environment.
   */
  public boolean disableASLR() {
    return false;
  }

  public boolean useRustTypeSystem() {
    return false;
  }

  /**
   * Default on; on Unix this adds the STL printers to PYTHONPATH and marks the command line for
   * STL renderers.
   */
  public boolean useSTLRenderers() {
    return true;
  }

  @ApiStatus.Internal
  public enum NatvisMode {
    DISABLED,
    PREFER_NATVIS,
    PREFER_BUILTIN_RENDERERS
  }
  @ApiStatus.Internal
  public @NotNull NatvisMode getNatvisMode() {
    return NatvisMode.PREFER_BUILTIN_RENDERERS;
  }

  @Contract("null -> null")
  public String convertToProjectModelPath(@Nullable String absolutePath) {
    return absolutePath;
  }

  @Override
  public @NotNull Language getConsoleLanguage() {
    return LLDBLanguage.INSTANCE;
  }
  public @NotNull NatvisLoader getNatvisLoader() {
    return LLDBNatvisLoader.INSTANCE;
  }

  @ApiStatus.Experimental
  public boolean shouldExtractRichStrings() {
    return Registry.is("cidr.debugger.lldb.extractRichStrings");
  }

  @ApiStatus.Experimental
  public void setCustomLLDBPath(@Nullable String customLLDBPath) {
    myCustomLLDBPath = customLLDBPath;
  }

  @ApiStatus.Experimental
  public @Nullable String getCustomLLDBPath() {
    return myCustomLLDBPath;
  }

  @Override
  public @NotNull String getDesignator() {
    // Includes the custom path, so configurations with different custom LLDBs get distinct
    // designators; getClass keeps subclasses distinct too.
    if (myCustomLLDBPath != null) {
      return getClass().getName() + ":" + myCustomLLDBPath;
    }
    return this.getClass().getName();
  }

  @Override
  public @NotNull BaseProcessHandler<?> createDebugProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    BaseProcessHandler<?> result = super.createDebugProcessHandler(commandLine);
    // Counterpart of the cleanup in readToolVersion: files tracked for this command line are
    // cleaned up when the process exits.
    CustomLLDBSupportKt.registerTempFilesCleanupOnExit(commandLine, result);
    return result;
  }

  @Override
  public @Nullable Path getCrashDumpPath() {
    boolean hasGeneratedCrashDump;

    try {
      // Reports the path only when a strategy exists and the frontend has actually written the
      // file; any exception while checking yields null.
      hasGeneratedCrashDump = crashDumpStrategy != null && Files.exists(crashDumpStrategy.pathForDump());
      if (!hasGeneratedCrashDump) {
        return null;
      }

      return crashDumpStrategy.pathForDump();
    }
    catch (Exception ignored) {
      return null;
    }
  }

  @ApiStatus.Internal
  public @Nullable String getLogExtraCategories() {
    // Extra frontend log categories only on Windows; other systems get none.
    return OS.CURRENT == OS.Windows ? "windows all" : null;
  }

  @ApiStatus.Internal
  public @NotNull List<String> getExecSearchPaths() {
    return Collections.emptyList();
  }

  private static @Nullable File findWindowsPythonZip(@NotNull File libLldbDir) {
    // File.list returns null when the directory is missing or unreadable, and that yields no zip.
    // With several matches, which one is picked depends on the unspecified listing order.
    String[] children = libLldbDir.list();
    if (children == null) {
      return null;
    }
    String pythonZipName = ContainerUtil.find(children, (name) -> name.startsWith("python3") && name.endsWith(".zip"));
    return pythonZipName == null ? null : new File(libLldbDir, pythonZipName);
  }
}
