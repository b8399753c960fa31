/*
 * Parses compiler command-line switches by asking the clangd language service to parse them, and
 * converts the result into CidrCommandLineOption values. The compiler kind is first mapped to a
 * triple of enabled option flags, disabled option flags and option visibilities, which goes with
 * the switches in a single parseCommandLine request. The asynchronous parse turns a failed request
 * into the CidrCommandLineParser exception types, and a successful one into a list of options.
 * parseSync only blocks on that same future.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangCommandLineArgument
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangOptionsFlags
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangVisibility
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineOption
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParser
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserCancellationException
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserException
import com.jetbrains.cidr.lang.toolchains.CidrCommandLineParserUnknownException
import com.jetbrains.cidr.lang.toolchains.CidrInvalidSwitchException
import com.jetbrains.cidr.lang.workspace.compiler.AppleClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangClCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.ClangCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.GCCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.MSVCCompilerKind
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import com.jetbrains.cidr.util.waitCancelAndWriteActionAware
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import java.util.EnumSet
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

class ClangCommandLineParser(private val project: Project) : CidrCommandLineParser {

  /**
   * EnumSet.allOf builds a new mutable set for each call, so removing CLOption here changes no set
   * shared with another caller.
   */
  private fun allExceptClOption(): EnumSet<ClangVisibility> {
    val result = EnumSet.allOf(ClangVisibility::class.java)
    result.remove(ClangVisibility.CLOption)
    return result
  }

  /**
   * The triple holds the enabled flags, the disabled flags and the visibilities, in the order
   * parse destructures them; null means no flag set is sent. For example, ClangClCompilerKind
   * gives (NoXarchOption, null, {CLOption}), GCCCompilerKind gives (null, null, every visibility
   * but CLOption), and any other kind gives (null, null, {Anything}).
   */
  private fun compilerToFlags(compiler: OCCompilerKind): Triple<EnumSet<ClangOptionsFlags>?, EnumSet<ClangOptionsFlags>?, EnumSet<ClangVisibility>> {
    return when (compiler) {
      GCCCompilerKind, ClangCompilerKind, AppleClangCompilerKind ->
        Triple(null, null, allExceptClOption())
      MSVCCompilerKind, ClangClCompilerKind ->
        Triple(EnumSet.of(ClangOptionsFlags.NoXarchOption), null, EnumSet.of(ClangVisibility.CLOption))
      else ->
        Triple(null, null, EnumSet.of(ClangVisibility.Anything))
    }
  }

  @RequiresBackgroundThread
  @Throws(CidrCommandLineParserException::class)
  override fun parseSync(compiler: OCCompilerKind, switches: MutableList<String>): List<CidrCommandLineOption> {
    // Waits with a Long.MAX_VALUE timeout; a null result from the wait becomes an empty list.
    return parse(compiler, switches).waitCancelAndWriteActionAware(Long.MAX_VALUE, "clionParseCommandLine") ?: emptyList()
  }

  override fun parse(compiler: OCCompilerKind, switches: MutableList<String>): CompletableFuture<List<CidrCommandLineOption>> {
    val (enable, disable, visibilityFlags) = compilerToFlags(compiler)
    // A missing provider throws right away from this call, not through the returned future.
    val provider = ClangLanguageServiceProvider.getProvider(project) ?: throw IllegalStateException("No clangd language provider")
    // When the service cannot be obtained, the result is an empty option list rather than an
    // error.
    val lspService = provider.getOrStart() ?: return CompletableFuture.completedFuture(listOf())
    return lspService.parseCommandLine(switches, enable, disable, visibilityFlags)
      .exceptionally {
        // Every failure is logged before it is mapped, because the throw below makes the future
        // complete exceptionally and toCidrOptions never runs for it.
        LOG.warn(it)
        // A failure is reported as an invalid switch only when its message parses into an error
        // index. A null or unparsable message falls back to the unknown-error exception.
        throw when (it) {
          is CancellationException, is InterruptedException ->
            CidrCommandLineParserCancellationException(it)
          is ExecutionException, is ResponseErrorException ->
            it.message?.let(::parseErrorMessage)?.let { (errorIndex, _) ->
              CidrInvalidSwitchException(switches, errorIndex, it)
            } ?: CidrCommandLineParserUnknownException(it)
          else -> CidrCommandLineParserUnknownException(it)
        }
      }.thenApply(::toCidrOptions)
  }

  /**
   * A null reply from the server is treated as no options.
   */
  private fun toCidrOptions(opts: MutableList<ClangCommandLineArgument>?): List<CidrCommandLineOption> =
    opts?.map { it.toCidrOption() } ?: emptyList()

  companion object {
    // The logger is keyed by the CidrCommandLineParser interface, not by this class.
    private val LOG = Logger.getInstance(CidrCommandLineParser::class.java)
  }
}
