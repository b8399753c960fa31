/*
 * Builds diagnostic reports from clangd preprocessing results. Each report function asks the
 * language service for a preprocessed report and turns every preprocessed file into a map from
 * entry name to text, and makeZipArchive packs such a map into an in-memory zip. The as-is variant
 * also copies the real headers named in the line markers of the output. It then finds imported
 * modules, resolves them through the file's two module maps and recurses into each entry header,
 * sharing one set of already-processed URLs. withCrashLanguageService runs a consumer against a
 * separate clangd service that mirrors the current workspace, and stops it afterwards.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.reports

import com.intellij.cidr.cpp.lexer.CidrLexer
import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.cidr.cpp.lexer.CidrLexerUtils
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.tree.IElementType
import com.intellij.util.PathUtilRt
import com.intellij.util.io.Compressor
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangPreprocessedReport
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangdBridge
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContextImpl
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangRequestsHelper
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile
import com.jetbrains.cidr.util.waitCancelAndWriteActionAware
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern

object ClangReportUtils {
  private val LOG = Logger.getInstance(ClangReportUtils::class.java)

  /**
   * Returns compilation info, last diagnostics when present, and preprocessed text for each file,
   * or an empty map if preprocessing fails or yields no files. When the flag is set, the
   * transformer from ClangdBridge is passed to the getters for target path, compilation info and
   * content.
   */
  @Throws(IOException::class)
  fun preparePreprocessedReport(service: ClangLanguageService, fileUrls: List<String>, obfuscate: Boolean): Map<String, String> {
    val file2Content = mutableMapOf<String, String>()
    val report = doPreprocess(service, fileUrls)

    if (report != null && report.preprocessedFiles.isNotEmpty()) {
      val obfuscator = if (obfuscate) ClangdBridge.getObfuscator() else null
      for (ppFile in report.preprocessedFiles) {
        // Entry names use only the target's file name, so two targets with the same file name in
        // different folders share keys, and the later one replaces the earlier.
        val mainFileName = PathUtilRt.getFileName(ppFile.getTargetPath(obfuscator))

        val compilationInfoAsString = ppFile.getCompilationInfoAsString(obfuscator)
        putCustomFile(file2Content, "CompilationInfo.txt", mainFileName, null, compilationInfoAsString)

        if (ppFile.lastDiagnostics != null) {
          putCustomFile(file2Content, "LastDiagnostics.txt", mainFileName, null, ppFile.lastDiagnostics!!)
        }

        val content = ppFile.getContent(obfuscator)
        putCustomFile(file2Content, "preprocessed.txt", mainFileName, null, content)
      }
    }

    return file2Content
  }

  @Throws(IOException::class)
  fun prepareAsIsReport(service: ClangLanguageService, fileUrls: List<String>): Map<String, String> {
    val file2Content = mutableMapOf<String, String>()
    // The empty set is shared by the whole recursion and records every URL already sent for
    // preprocessing; when several batches yield the same entry name, the first one delivered is
    // kept.
    prepareAsIsReportImpl(mutableSetOf(), service, fileUrls, null) { nestedFile2Content ->
      nestedFile2Content.forEach { (fileName, content) ->
        if (!file2Content.containsKey(fileName)) {
          file2Content[fileName] = content
        }
      }
    }
    return file2Content
  }

  @Throws(IOException::class)
  fun makeZipArchive(file2Content: Map<String, String>): ByteArray {
    val baos = ByteArrayOutputStream()
    // The compressor is closed by use before the buffer is read, so the finished archive is
    // returned.
    Compressor.Zip(baos).use { zip ->
      for ((name, value) in file2Content.entries) {
        // Entry names pass through convertWindowsPath, and content is encoded as UTF-8 by
        // toByteArray.
        zip.addFile(convertWindowsPath(name), value.toByteArray())
      }
    }
    return baos.toByteArray()
  }

  /**
   * Maps a drive-letter path such as C:\src\a.h to /drive_C\src\a.h: the letter is kept, the colon
   * is dropped and the rest is left unchanged; other paths are returned as they are.
   */
  fun convertWindowsPath(path: String): String {
    if (OSAgnosticPathUtil.startsWithWindowsDrive(path)) {
      val diskLetter = path[0]
      val pathWithoutDrive = path.substring(2)
      return "/drive_$diskLetter$pathWithoutDrive"
    }
    return path
  }

  /**
   * Creates a daemon context named crash for the same project and copies every registered file's
   * opened, saved, compilation command and content state into its workspace. It then runs the
   * consumer against a new ClangdLanguageService. Teardown always happens: the service is stopped
   * if it was created, otherwise only the context is disposed.
   */
  fun withCrashLanguageService(context: ClangDaemonContext, crashServiceConsumer: (ClangLanguageService) -> Unit) {
    var crashContext: ClangDaemonContextImpl? = null
    var service: ClangLanguageService? = null
    try {
      crashContext = ClangDaemonContextImpl.Builder("crash", context.project).create()
      val crashRemoteWorkspace = crashContext.remoteWorkspace

      // copy the state of every registered file into the crash workspace, starting from version 0
      val allRegisteredUrls = context.remoteWorkspace.getRegisteredUrls()
      context.remoteWorkspace.modify(allRegisteredUrls, { mapOfFiles ->
        for ((url, rf) in mapOfFiles) {
          crashRemoteWorkspace.modify(url) { crf ->
            crf[RemoteWorkspaceFile.VERSION] = 0
            crf[RemoteWorkspaceFile.IS_OPENED] = rf.isOpened
            crf[RemoteWorkspaceFile.REMOTE_COMPILATION_COMMAND] = rf.reparseParams
            crf[RemoteWorkspaceFile.IS_SAVED] = rf.isSaved
            crf[RemoteWorkspaceFile.CONTENT] = rf.content
          }
        }
      })

      service = ClangdLanguageService(crashContext)
      crashServiceConsumer.invoke(service)
    } finally {
      if (service != null) {
        stopService(service)
      } else if (crashContext != null) {
        Disposer.dispose(crashContext)
      }
    }
  }

  /**
   * Waits up to 1500 ms for the server's exit code. Only a timeout triggers the kill runnable; an
   * interruption or a failed exit is just logged.
   */
  private fun stopService(service: ClangLanguageService) {
    val stopData = service.stop()
    try {
      stopData.exitCode[1500, TimeUnit.MILLISECONDS]
    }
    catch (ex: InterruptedException) {
      LOG.warn(ex)
    }
    catch (ex: ExecutionException) {
      LOG.warn(ex)
    }
    catch (ex: TimeoutException) {
      LOG.info(ex)
      stopData.killRunnable.run()
    }
  }

  /**
   * Preprocesses only the URLs not yet in processedFileUrls, adding them to it. Each file with
   * content hands its entry map to handler before its imported modules are recursed into, so a
   * module's entries arrive after its importer's. A non-null moduleName puts entries under a
   * module_ folder and resolves partition imports.
   */
  @Throws(IOException::class)
  private fun prepareAsIsReportImpl(processedFileUrls: MutableSet<String>, service: ClangLanguageService, fileUrls: List<String>, moduleName: String?, handler: (Map<String, String>) -> Unit) {
    val toProcess = mutableListOf<String>()
    for (file in fileUrls) {
      if (processedFileUrls.add(file)) {
        toProcess.add(file)
      }
    }

    // Returning when every URL is already known also ends recursion on import cycles.
    if (toProcess.isEmpty()) return

    val report = doPreprocess(service, toProcess)
    if (report != null) {
      for (ppFile in report.preprocessedFiles) {
        if (ppFile.content != null) {

          val importedModules = extractImportedModules(ppFile.content!!, moduleName)

          val paths = mutableSetOf<String>()
          // Matches line markers like # 12 "/src/a.h" and captures the quoted path. Names starting
          // with <, such as <built-in>, are skipped; the rest are unescaped and normalized so
          // repeated headers collapse in the set.
          val regex = Pattern.compile("#\\s[0-9]+\\s\"([^\"]*?)\"")
          val matcher = regex.matcher(ppFile.content!!)
          while (matcher.find()) {
            val path = matcher.group(1)
            if (!StringUtil.isEmpty(path)) {
              if (!path.startsWith("<")) {
                paths.add(Paths.get(ClangLanguageServiceUtils.unescapePath(path)).normalize().toFile().path)
              }
            }
          }

          // No transformer is passed here, so paths and content appear unchanged.
          val mainFileName = PathUtilRt.getFileName(ppFile.getTargetPath(null))
          val file2Content = mutableMapOf<String, String>()
          val compilationInfoAsString = ppFile.getCompilationInfoAsString(null)
          putCustomFile(file2Content, "CompilationInfo.txt", mainFileName, moduleName, compilationInfoAsString)

          if (ppFile.lastDiagnostics != null) {
            putCustomFile(file2Content, "LastDiagnostics.txt", mainFileName, moduleName, ppFile.lastDiagnostics!!)
          }

          val content = ppFile.getContent(null)
          putCustomFile(file2Content, "preprocessed.txt", mainFileName, moduleName, content)

          val macros = ppFile.macros
          putCustomFile(file2Content, "clion_macros.txt", mainFileName, moduleName, macros)

          val cpp20ModuleMap = ppFile.cpp20ModuleMap
          putCustomFile(file2Content, "clion_cpp20module.modulemap", mainFileName, moduleName, cpp20ModuleMap)

          val stdModuleMap = ppFile.stdModuleMap
          putCustomFile(file2Content, "clion_module.modulemap", mainFileName, moduleName, stdModuleMap)

          // Headers named by the markers are stored under their own full paths, while the macro
          // path receives the file's macro text instead.
          collectFiles(ppFile, paths, file2Content)
          handler(file2Content)

          // collect modules
          val cpp20ModMap = parseModuleMap(ppFile.cpp20ModuleMap)
          val stdModMap = parseModuleMap(ppFile.stdModuleMap)

          for (module in importedModules) {
            // A module named in both maps resolves through the C++20 map first; a header with no
            // virtual file is skipped.
            val entryFile = if (cpp20ModMap.containsKey(module)) cpp20ModMap[module] else stdModMap[module]
            if (entryFile != null) {
              val entryVf = VirtualFileManager.getInstance().findFileByNioPath(File(entryFile).toPath())
              if (entryVf != null) {
                prepareAsIsReportImpl(processedFileUrls, service, listOf(entryVf.url), module, handler)
              }
            }
          }
        }
      }
    }
  }

  /**
   * Inserts the main file name before the extension: preprocessed.txt for main.cpp gives
   * preprocessed_main.cpp.txt, and with module a:b it becomes
   * module_a.b/preprocessed_main.cpp.txt. An existing key is overwritten.
   */
  private fun putCustomFile(file2Content: MutableMap<String, String>,
                            customFileName: String,
                            mainFileName: String,
                            moduleName: String?,
                            content: String) {
    val fileNameWithoutExt = FileUtilRt.getNameWithoutExtension(customFileName)
    val fileExt = FileUtilRt.getExtension(customFileName)

    var newFileName = "${fileNameWithoutExt}_${mainFileName}.$fileExt"
    if (moduleName != null) {
      newFileName = "module_${moduleName.replace(':', '.')}/${newFileName}"
    }

    file2Content[newFileName] = content
  }

  private fun extractImportedModules(ppContent: String, currentModule: String?): Set<String> {
    val modules = mutableSetOf<String>()

    val tokenTypeProvider = LanguageUtils.getInstance().tokenTypeProvider
    val lexer = CidrLexer(
      CidrLexerSettings.forLanguage(CLanguageKind.CPP)
        .allowAvailabilityExpression()
        .allowGccAutoType()
        .allowMsvcExtensions()
        .allowNullabilityKeywords()
        .setLanguageStandard(OCLanguageStandard.latestCpp())
        .build(),
      tokenTypeProvider
    )
    lexer.start(ppContent)
    var tt: IElementType? = lexer.tokenType
    while (tt != null) {
      if (tt == tokenTypeProvider.IMPORT_MODULE_KEYWORD) {
        tt = CidrLexerUtils.goToNextSignificantToken(lexer)
        val sb = StringBuilder()
        if (tt == tokenTypeProvider.COLON && currentModule != null) {
          sb.append(currentModule)
                  .append(lexer.tokenText)
          tt = CidrLexerUtils.goToNextSignificantToken(lexer)
        }
        while (tt == tokenTypeProvider.IDENTIFIER || tt == tokenTypeProvider.DOT) {
          sb.append(lexer.tokenText)
          tt = CidrLexerUtils.goToNextSignificantToken(lexer)
        }
        if (tt == tokenTypeProvider.SEMICOLON && sb.isNotEmpty()) {
          modules.add(sb.toString())
        }
      } else {
        // Only non-import tokens advance here; the import branch moves the lexer itself through
        // goToNextSignificantToken.
        lexer.advance()
        tt = lexer.tokenType
      }
    }

    val regex = Pattern.compile("#pragma clang module import \"([\\w.]+?)\"")
    val matcher = regex.matcher(ppContent)
    while (matcher.find()) {
      val module = matcher.group(1)
      if (!StringUtil.isEmpty(module)) {
        modules.add(module)
      }
    }

    return modules
  }

  /**
   * Reads entries of the form module name { header "path" } with only whitespace between the
   * parts, mapping each name to its header. A later entry for the same name replaces an earlier
   * one, and any other layout is ignored.
   */
  private fun parseModuleMap(moduleMapContent: String): Map<String, String> {
    val map = mutableMapOf<String, String>()
    val regex = Pattern.compile("module ([\\w.:]+) \\{\\s+header \"(.*?)\"\\s+}")
    val matcher = regex.matcher(moduleMapContent)
    while (matcher.find()) {
      val module = matcher.group(1)
      val entryFile = matcher.group(2)
      if (!StringUtil.isEmpty(module) && !StringUtil.isEmpty(entryFile)) {
        map[module] = entryFile
      }
    }
    return map
  }

  /**
   * Blocks through waitCancelAndWriteActionAware until the report for the given URLs arrives. An
   * ExecutionException is logged and yields null, so callers add no entries.
   */
  private fun doPreprocess(service: ClangLanguageService, fileUrls: List<String>): ClangPreprocessedReport? {
    try {
      val future = service.generatePreprocessedReport(fileUrls, true)
      return waitCancelAndWriteActionAware(future, "preprocessed report")
    } catch (ex: ExecutionException) {
      ClangUtils.LOG.warn(ex)
    }
    return null
  }

  /**
   * Paths missing on disk are skipped, while a read failure propagates as IOException.
   */
  @Throws(IOException::class)
  private fun collectFiles(ppFile: ClangPreprocessedReport.PreprocessedFile,
                           paths: Collection<String>,
                           file2Content: MutableMap<String, String>) {
    for (path in paths) {
      if (ClangRequestsHelper.isMacroPath(path)) {
        file2Content.put(path, ppFile.macros)
      } else {
        if (FileUtil.exists(path)) {
          file2Content.put(path, FileUtilRt.loadFile(File(path)))
        }
      }
    }
  }
}
