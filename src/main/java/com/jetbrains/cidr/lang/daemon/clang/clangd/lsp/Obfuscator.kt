@file:JvmName("ObfuscatorKt")

package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import com.intellij.cidr.cpp.lexer.CidrLexer
import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.OCLanguageStandard
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils

@Suppress("SpellCheckingInspection")
class Obfuscator {

  private val pathMapping = mutableMapOf<String,String>()

  /**
   * A single pass over the tokens: each branch either appends the current token and falls through
   * to the shared advance at the bottom, or advances by itself and jumps back with continue. This
   * keeps every token written exactly once.
   */
  fun obfuscate(cppText: String): String {
    val obfuscated = StringBuilder(cppText.length)
    val tokenTypeProvider = LanguageUtils.getInstance().tokenTypeProvider
    val lexerSettings = CidrLexerSettings.forLanguage(CLanguageKind.CPP)
      .allowAvailabilityExpression()
      .allowGccAutoType()
      .allowMsvcExtensions()
      .allowNullabilityKeywords()
      .setLanguageStandard(OCLanguageStandard.latestCpp())
      .build()
    val lexer = CidrLexer(lexerSettings, tokenTypeProvider)
    lexer.start(cppText)
    var tt = lexer.tokenType
    // Per call, this maps an original identifier to iN. For example, in `foo = bar + foo` it gives
    // i0 = i1 + i0.
    val identifiersTable = mutableMapOf<String, String>()
    while (tt != null) {
      when (tt) {
        tokenTypeProvider.HASH -> { // #pragma, #include, #if, etc
          while (tt != null) {
            // The directive ends at the first whitespace token containing a newline. That token is
            // neither written nor consumed here, so the outer loop copies it through the else
            // branch. Identifiers inside a directive are copied as written.
            if (tt in tokenTypeProvider.WHITESPACES && "\n" in lexer.tokenText) {
              break
            }
            if (tt == tokenTypeProvider.STRING_LITERAL) {
              val path = normalizePath(lexer.tokenText.trim('"'))
              val substitution = path.obfuscatePathImpl(pathMapping)
              obfuscated.append("\"$substitution\"")
            }
            else {
              obfuscated.append(lexer.tokenText)
            }
            lexer.advance()
            tt = lexer.tokenType
          }
          // the current token has not been written yet
          continue
        }
        // A single `[` is copied and the next token is handed back to the outer loop. After `[[`,
        // every token up to and including the closing `]]` is copied verbatim, or up to the end of
        // input.
        tokenTypeProvider.LBRACKET -> { // [[ ... ]] attributes
          tt = obfuscated.addAndAdvance(lexer)
          if (tt == tokenTypeProvider.LBRACKET) {
            while (true) {
              tt = obfuscated.addAndAdvance(lexer)
              if (tt == tokenTypeProvider.RBRACKET) {
                tt = obfuscated.addAndAdvance(lexer)
                if (tt == tokenTypeProvider.RBRACKET) {
                  tt = obfuscated.addAndAdvance(lexer)
                  break
                }
              }
              if (tt == null) {
                break
              }
            }
          }
          // The helpers have already advanced past what they wrote, so reaching the bottom advance
          // would drop a token.
          continue
        }
        // Whitespace is allowed only between the keyword and the first `(`. The contents of
        // `((...))` are then copied verbatim up to `))`.
        tokenTypeProvider.__ATTRIBUTE_KEYWORD -> { // __attribute__(( ... ))
          tt = obfuscated.addAndSkipWhitespaces(lexer)
          if (tt == tokenTypeProvider.LPAR) {
            tt = obfuscated.addAndAdvance(lexer)
            if (tt == tokenTypeProvider.LPAR) {
              while (true) {
                tt = obfuscated.addAndAdvance(lexer)
                if (tt == tokenTypeProvider.RPAR) {
                  tt = obfuscated.addAndAdvance(lexer)
                  if (tt == tokenTypeProvider.RPAR) {
                    tt = obfuscated.addAndAdvance(lexer)
                    break
                  }
                }
                if (tt == null) {
                  break
                }
              }
            }
          }
          continue
        }
        // Covers `__asm [volatile] ( ... )`. Strings, commas, colons, comments and whitespace are
        // copied. Any other token ends the special handling and is left unwritten for the outer
        // loop.
        tokenTypeProvider.__ASM_KEYWORD -> {
          tt = obfuscated.addAndSkipWhitespaces(lexer)
          if (tt == tokenTypeProvider.VOLATILE_KEYWORD) {
            tt = obfuscated.addAndSkipWhitespaces(lexer)
          }
          if (tt == tokenTypeProvider.LPAR) {
            var parensDepth = 1
            tt = obfuscated.addAndSkipWhitespaces(lexer)
            parens@ while (parensDepth > 0 && tt != null) {
              when (tt) {
                tokenTypeProvider.LPAR -> {
                  parensDepth += 1
                }
                tokenTypeProvider.RPAR -> {
                  parensDepth -= 1
                }
                tokenTypeProvider.IDENTIFIER -> {  // code namings, we substitute them
                  // Only identifiers nested inside an inner parenthesis, as `x` in `"=r"(x)`, are
                  // rewritten. They use the table read-only, so a name not already seen earlier in
                  // the text stays unchanged.
                  if (parensDepth > 1) {
                    val substitution = identifiersTable[lexer.tokenText] ?: lexer.tokenText
                    obfuscated.append(substitution)
                    lexer.advance()
                    tt = lexer.tokenType
                    continue@parens
                  }
                  else {
                    break@parens  // top-level identifiers stop the substitution
                  }
                }
                tokenTypeProvider.STRING_LITERAL, tokenTypeProvider.COMMA, tokenTypeProvider.COLON,
                in tokenTypeProvider.WHITESPACES,
                tokenTypeProvider.BLOCK_COMMENT, tokenTypeProvider.EOL_COMMENT, in tokenTypeProvider.WHITESPACES -> {}
                else -> {
                  break@parens  // something else, it makes not sense to obfuscate this __asm within parens
                }
              }
              // After the closing `)` brings parensDepth to 0, this appends it and moves on. The
              // continue below then resumes with the following token.
              tt = obfuscated.addAndSkipWhitespaces(lexer)
            }
          }
          continue
        }
        tokenTypeProvider.IDENTIFIER -> {
          val tokenText = lexer.tokenText
          when {
            // Names starting with a double underscore or `atomic_`, plus the listed library,
            // runtime and coroutine names, are kept so that keyword-like and library names still
            // read the same.
            tokenText.startsWith("__") -> { // reserved identifiers, let's preserve them
              obfuscated.append(tokenText)
            }
            tokenText.startsWith("atomic_") -> {
              obfuscated.append(tokenText)
            }
            else -> {
              when (tokenText) {
                // casual imported splittable keywords, let's preserve them
                "queue_t", "ucontext_t", "type_info", "NSString" -> obfuscated.append(tokenText)
                "ptrdiff_t", "common_type", "std", "get", "swap", "cmp", "tuple_size",
                "tuple_element", "type", "nothrow", "bad_alloc", "initializer_list", "_Bool",
                "_Atomic", "_Fract", "_Decimal32", "_Decimal64", "_Decimal128", "valarray",
                "_Float16", "_Map_base", "final", "override", "event_t", "sampler_t", "Class",
                "enable_if", "enable_if_t", "intptr_t", "uintptr_t", "char8_t", "char16_t",
                "char32_t", "size_t", "align_val_t", "sealed", "main", "begin", "end", "scanf", "sigjmp_buf",
                "jmp_buf", "FILE", "clk_event_t", "reserve_id_t", "SEL", "id", "Protocol", "super",
                "tr1", "objc_super", "objc_msgSendSuper", "co_await", "co_yield", "co_return", "coroutine_handle",
                "coroutine_traits", "promise_type", "await_ready", "await_suspend", "await_resume", "yield_value",
                "value", "initial_suspend", "final_suspend", "unhandled_exception", "return_void", "return_value",
                "experimental", "get_return_object", "get_return_object_on_allocation_failure", "address", "from_address",
                "await_transform", "gets", "printf", "scanf", "vasprintf", "cudaConfigureCall",
                "hipConfigureCall", "asprintf", "va_list", "va_start", "va_end", "DllMain" -> {
                  obfuscated.append(tokenText)
                }
                else -> {
                  // computeIfAbsent runs the lambda before inserting, so the size is the number of
                  // earlier distinct names: the first gets i0, the second i1.
                  val substitution = identifiersTable.computeIfAbsent(tokenText) {
                    "i" + identifiersTable.size
                  }
                  obfuscated.append(substitution)
                }
              }
            }
          }
        }
        tokenTypeProvider.STRING_LITERAL -> {
          val rawStr = lexer.tokenText
          // Text before the first quote, such as an encoding or raw prefix, is kept. Then trim
          // strips all leading and trailing quote characters from the rest.
          val strStartIndex = rawStr.indexOf('"')
          val str = rawStr.substring(strStartIndex).trim('"')
          val prefix = rawStr.substring(0, strStartIndex)
          obfuscated.append(prefix)
          // Strings beginning with `%` stay whole. Other strings become underscores of equal
          // length, so `"hello"` turns into `"_____"`, except the linkage names `"C"` and `"C++"`.
          if (str.startsWith("%")) { // format strings - preserved
            obfuscated.append("\"$str\"")
          }
          else {
            val obfuscatedStr = when (str) {
              "C", "C++" -> "\"$str\"" // language linkage names
              else -> "\"" + List(str.length) { _ -> '_' }.joinToString("") + "\""
            }
            obfuscated.append(obfuscatedStr)
          }
        }
        else -> {
          obfuscated.append(lexer.tokenText)
        }
      }
      lexer.advance()
      tt = lexer.tokenType
    }
    return obfuscated.toString()
  }

  /**
   * Normalizes the path first, so `a/./b` and `a\b` both map to the same placeholder path
   * `fdN/fdM`.
   */
  fun obfuscatePath(path: String): String =
    normalizePath(path).obfuscatePathImpl(pathMapping)

  /**
   * The last argument is always treated as a path, even in a one-element list, where the loop is
   * skipped. All earlier arguments are checked against the path options known to ClangUtils.
   */
  fun obfuscateCommandLine(commandLine: List<String>): List<String> {
    if (commandLine.isEmpty()) return listOf()
    val newCommandLine = mutableListOf<String>()
    var nextWithPath = false
    for (opt in commandLine.dropLast(1)) {
      val pathOptInfo = ClangUtils.getPathOptInfo(opt)
      when {
        // Set by a NextWithPath option such as a separate-operand flag. The following argument is
        // then masked as a path regardless of its own form.
        nextWithPath -> {
          newCommandLine += obfuscatePath(opt)
          nextWithPath = false
        }
        else -> when (pathOptInfo.type) {
          ClangUtils.PathOptType.ThisWithPath -> {
            // For a joined option, as with `-I/usr/inc`, the option prefix is kept and only the
            // path after it is mapped.
            newCommandLine += pathOptInfo.opt + obfuscatePath(opt.substring(pathOptInfo.opt.length))
          }
          ClangUtils.PathOptType.NextWithPath -> {
            newCommandLine += opt
            nextWithPath = true
          }
          else -> newCommandLine += opt
        }
      }
    }
    newCommandLine += obfuscatePath(commandLine.last())
    return newCommandLine
  }

  /**
   * Appends the current token and returns the type of the next one. It returns null at the end of
   * input, which ends the callers' loops.
   */
  private fun StringBuilder.addAndAdvance(lexer: CidrLexer): IElementType? {
    append(lexer.tokenText)
    lexer.advance()
    return lexer.tokenType
  }

  /**
   * Same as addAndAdvance, but also copies any following whitespace tokens, returning the first
   * non-whitespace type or null.
   */
  private fun StringBuilder.addAndSkipWhitespaces(lexer: CidrLexer): IElementType? {
    append(lexer.tokenText)
    lexer.advance()
    var tt = lexer.tokenType
    while (tt != null && tt in lexer.tokenTypeProvider.WHITESPACES) {
      append(lexer.tokenText)
      lexer.advance()
      tt = lexer.tokenType
    }
    return tt
  }

}

/**
 * Splits on both `/` and `\` and joins with `/`. A leading `/` adds an empty first part that marks
 * the root. For example, `/a/./b/../c` becomes `/a/c`.
 */
internal fun normalizePath(path: String): String {
  val parts = StringUtil.tokenize(path, "/\\")
  val normalizedParts = mutableListOf<String>()
  if (path.startsWith("/")) {
    normalizedParts.add("")
  }
  for (part in parts) {
    when (part) {
      "." -> continue
      ".." -> {
        // A `..` removes the previous part unless that part is the root marker. It is kept when
        // there is nothing to remove or when the previous part is itself `..`, so `../../x` stays
        // as it is.
        if (normalizedParts.isNotEmpty() && normalizedParts.last() != "..") {
          // the root stays: a step above it leads to it
          if (normalizedParts.last().isNotEmpty()) normalizedParts.removeAt(normalizedParts.size - 1)
        }
        else {
          normalizedParts.add(part)
        }
      }
      else -> normalizedParts.add(part)
    }
  }
  return normalizedParts.joinToString("/")
}

/**
 * Each component is replaced independently through the shared map, so equal components in
 * different paths get the same placeholder.
 */
internal fun String.obfuscatePathImpl(mapping: MutableMap<String,String>): String {
  val parts = StringUtil.tokenize(this, "/\\")
  val obfuscated = mutableListOf<String>()
  if (this.startsWith("/")) {
    obfuscated.add("")
  }
  for (part in parts) {
    val obfuscatedPart = mapping.computeIfAbsent(part) {
      // Components longer than two characters keep their last extension: if `main.cpp` is the
      // first component seen, it becomes `fd0.cpp`. The components `.` and `..` get a bare `fdN`.
      val dotIndex = if (part.length > 2) it.lastIndexOf('.') else -1 // not for . and ..
      val postfix = if (dotIndex >= 0) "." + it.substring(dotIndex + 1) else ""
      "fd${mapping.size}" + postfix
    }
    obfuscated.add(obfuscatedPart)
  }
  return obfuscated.joinToString("/")
}
