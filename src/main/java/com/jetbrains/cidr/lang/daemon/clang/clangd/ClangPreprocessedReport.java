package com.jetbrains.cidr.lang.daemon.clang.clangd;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.Obfuscator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.stream.Collectors;

/**
 * What clangd gives for a bug or crash report: for each file, its preprocessed text, the compile command it was
 * preprocessed with, the macros that command defines, the module maps, and clangd's last diagnostics of the file.
 */
public final class ClangPreprocessedReport {
  /**
   * The getter reads a null list as empty.
   */
  private final @Nullable List<PreprocessedFile> preprocessedFiles;

  public ClangPreprocessedReport(@NotNull List<PreprocessedFile> preprocessedFiles) {
    this.preprocessedFiles = preprocessedFiles;
  }

  public @NotNull List<PreprocessedFile> getPreprocessedFiles() {
    return preprocessedFiles != null ? preprocessedFiles : List.of();
  }

  public static final class PreprocessedFile {
    private final @NotNull String targetPath;
    private final @NotNull List<String> compilationCommand;
    private final @Nullable String content;
    private final @Nullable String macros;
    private final @Nullable String cpp20ModuleMap;
    private final @Nullable String stdModuleMap;
    private final @Nullable String lastDiagnostics;

    public PreprocessedFile(@NotNull String targetPath, @NotNull List<String> compilationCommand, @Nullable String content,
                            @Nullable String macros, @Nullable String cpp20ModuleMap, @Nullable String stdModuleMap,
                            @Nullable String lastDiagnostics) {
      this.targetPath = targetPath;
      this.compilationCommand = compilationCommand;
      this.content = content;
      this.macros = macros;
      this.cpp20ModuleMap = cpp20ModuleMap;
      this.stdModuleMap = stdModuleMap;
      this.lastDiagnostics = lastDiagnostics;
    }

    /**
     * With a null argument the path comes back unchanged.
     */
    public @NotNull String getTargetPath(@Nullable Obfuscator obfuscator) {
      return obfuscator != null ? obfuscator.obfuscatePath(targetPath) : targetPath;
    }

    /** The file and its compile command, on a {@code Target file: } and a {@code Compilation command: } line. */
    public @NotNull String getCompilationInfoAsString(@Nullable Obfuscator obfuscator) {
      // An argument containing a space is wrapped in double quotes so that it reads as one
      // argument. For example, [clang++, -DA=x y, a.cpp] gives clang++ "-DA=x y" a.cpp.
      List<String> command = obfuscator != null ? obfuscator.obfuscateCommandLine(compilationCommand) : compilationCommand;
      return "Target file: " + getTargetPath(obfuscator) + "\n" +
             "Compilation command: " + command.stream().map(arg -> arg.indexOf(' ') >= 0 ? "\"" + arg + "\"" : arg)
               .collect(Collectors.joining(" ")) + "\n";
    }

    /** The preprocessed text, obfuscated by the obfuscator if one is given. */
    public @NotNull String getContent(@Nullable Obfuscator obfuscator) {
      // A null text counts as empty, so the result is never null.
      String text = StringUtil.notNullize(content);
      return obfuscator != null ? obfuscator.obfuscate(text) : text;
    }

    /**
     * Unlike getContent with an argument, this keeps null when there is no text.
     */
    public @Nullable String getContent() {
      return content;
    }

    /** The macros the compile command defines, as {@code #define} lines. */
    public @NotNull String getMacros() {
      return StringUtil.notNullize(macros);
    }

    /**
     * Empty, not null, when there is no map; the same holds for the std module map.
     */
    public @NotNull String getCpp20ModuleMap() {
      return StringUtil.notNullize(cpp20ModuleMap);
    }

    public @NotNull String getStdModuleMap() {
      return StringUtil.notNullize(stdModuleMap);
    }

    /**
     * Passed through as given; it may be null.
     */
    public @Nullable String getLastDiagnostics() {
      return lastDiagnostics;
    }
  }
}
