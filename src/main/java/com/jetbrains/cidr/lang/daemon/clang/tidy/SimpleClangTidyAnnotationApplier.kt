/*
 * Turns clang-tidy diagnostics into IDE annotations by building a problem group that controls the
 * disable and suppress options, a range to highlight, and quick fixes made from the diagnostic's
 * replacements. getRangeToHighlight reads the file's document and drops offsets outside the text.
 * For a MISRA inspection with exactly one range it uses that range. Otherwise it calls
 * getTextRange, which looks at the character at the offset and picks a helper that scans forward
 * to the end of the token. Suppression and per-file ignoring always return false here.
 */
package com.jetbrains.cidr.lang.daemon.clang.tidy

import com.intellij.cidr.cpp.lexer.CidrLexer
import com.intellij.cidr.cpp.lexer.CidrLexerSettings
import com.intellij.cidr.cpp.lexer.CidrTokenTypeProvider
import com.intellij.codeInsight.intention.EmptyIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.SuppressableProblemGroup
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangUrlConverter
import com.jetbrains.cidr.lang.inspections.ClangTidyInspection
import com.jetbrains.cidr.lang.inspections.ClangTidyInspectionBase
import com.jetbrains.cidr.lang.inspections.MisraInspection
import com.jetbrains.cidr.lang.inspections.SimpleClangTidyProblemGroup
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.TestOnly
import kotlin.math.max

class SimpleClangTidyAnnotationApplier : ClangTidyAnnotationApplierBase() {
  override fun createProblemGroup(
    file: PsiFile,
    highlightRange: TextRange,
    checkName: String,
    inspection: ClangTidyInspectionBase
  ): SuppressableProblemGroup {
    // Disabling is allowed when the inspection does not prefer .clang-tidy files, or when the file
    // is marked as having none; a missing marker (null) counts as unknown and blocks it.
    val canDisable = !inspection.isPreferClangTidyFilesOverIDESettings || file.getUserData(ClangTidyAnnotator.HAS_CLANG_TIDY_FILE) == false
    // This compares exact classes, so any subclass of ClangTidyInspection gets canSuppress =
    // false.
    val canSuppress = inspection.javaClass == ClangTidyInspection::class.java
    return SimpleClangTidyProblemGroup(checkName, canDisable, canSuppress, inspection.getShortName())
  }

  override fun getRangeToHighlight(file: PsiFile, diagnostic: ClangTidyDiagnostic, sourceInspection: ClangTidyInspectionBase): TextRange? {
    val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return null
    val sequence = document.charsSequence

    // getTextRange reads sequence[fileOffset], so the offset must point at a real character.
    if (diagnostic.fileOffset < 0 || diagnostic.fileOffset >= sequence.length) return null

    val ranges = diagnostic.ranges
    if (sourceInspection is MisraInspection && ranges.size == 1) {
      val range = ranges[0]
      // A zero-length range is widened to one character, so offset 10 with length 0 gives
      // TextRange(10, 11).
      return TextRange(range.fileOffset, range.fileOffset + max(range.length, 1))
    }

    return getTextRange(document, sequence, diagnostic.fileOffset)
  }

  @TestOnly
  @ApiStatus.Internal
  fun getRangeToHighlightForTests(file: PsiFile, diagnostic: ClangTidyDiagnostic, sourceInspection: ClangTidyInspectionBase): TextRange? {
    return getRangeToHighlight(file, diagnostic, sourceInspection)
  }

  override fun isSuppressed(file: PsiFile, offset: Int, suppressName: String): Boolean {
    return false
  }

  override fun createQuickFixes(
    file: PsiFile,
    diagnosticMessage: @NlsSafe String,
    diagnostic: ClangTidyDiagnostic,
    sourceInspection: ClangTidyInspectionBase,
    urlConverter: ClangUrlConverter
  ): MutableList<IntentionAction> {
    val replacements = diagnostic.replacements
    if (replacements.isEmpty()) {
      // With no replacements the list still holds one action, an empty placeholder named after the
      // inspection.
      return mutableListOf(EmptyIntentionAction(sourceInspection.displayName))
    }

    val diagnosticName = diagnostic.diagnosticName
    // A fix message set on the inspection takes precedence over the diagnostic's own text.
    val quickFixMessage = sourceInspection.quickFixMessage ?: diagnosticMessage
    return mutableListOf(SimpleClangTidyIntentionAction(quickFixMessage, diagnosticName, replacements))
  }

  override fun shouldIgnoreForFile(file: PsiFile): Boolean {
    return false
  }

  companion object {
    private fun getTextRange(document: Document, sequence: CharSequence, startOffset: Int): TextRange {
      val ch = sequence[startOffset]
      when (ch) {
        '<', '\"' -> {
          // Inside an #include directive only the path between the delimiters is highlighted
          val typeProvider = LanguageUtils.getInstance().tokenTypeProvider
          // Only inside an #include is '<' or '"' treated as a path delimiter. On `#include
          // <vector>` the range covers `vector` without the brackets.
          if (isPreprocessorDirective(typeProvider.INCLUDE_DIRECTIVE, typeProvider, document, sequence, startOffset)) {
            val endSymbol = if (ch == '<') '>' else '"'
            return getTextRangeUntil(sequence, startOffset + 1, endSymbol, false)
          }
        }
      }

      // These checks only run when the include branch did not return. A '<' elsewhere falls
      // through to the operator scan, and a '"' is taken as a string literal that includes its
      // closing quote.
      if (ch == '[') return getTextRangeUntil(sequence, startOffset, ']', true)
      if (ch == '(') return getTextRangeUntil(sequence, startOffset, ')', true)
      if (ch == '"') return getTextRangeUntil(sequence, startOffset, '\"', true)
      if (ch == '\'') return getTextRangeUntil(sequence, startOffset, '\'', true)
      // This must come before the operator check, because '/' is also an operator symbol.
      if (isComment(sequence, startOffset)) return getCommentTextRange(sequence, startOffset)
      if (isOperatorSymbol(ch)) return getCompositeOperatorSymbolTextRange(sequence, startOffset)
      // Leading whitespace is skipped, and the range is taken for the token that follows it.
      if (StringUtil.isWhiteSpace(ch)) return getTextRangeAfterWhitespace(document, sequence, startOffset)

      // If no earlier case matched, the character is treated as the start of an identifier.
      return getIdentifierTextRange(sequence, startOffset)
    }

    private fun isPreprocessorDirective(
      targetElementType: IElementType,
      tokenTypeProvider: CidrTokenTypeProvider,
      document: Document,
      sequence: CharSequence,
      offset: Int
    ): Boolean {
      val lexer = CidrLexer(CidrLexerSettings.forPreprocessor().build(), tokenTypeProvider)

      val lineNumber = document.getLineNumber(offset)
      // Only the line that holds the offset is lexed, starting from the beginning of that line.
      lexer.start(sequence.subSequence(document.getLineStartOffset(lineNumber), document.getLineEndOffset(lineNumber)))
      while (tokenTypeProvider.WHITESPACES.contains(lexer.tokenType) || tokenTypeProvider.BLOCK_COMMENT == lexer.tokenType) {
        lexer.advance()
      }

      return lexer.tokenType == targetElementType
    }

    /**
     * Recurses into getTextRange at the first non-whitespace character, so spaces before `foo`
     * give the range of `foo`.
     */
    private fun getTextRangeAfterWhitespace(document: Document, sequence: CharSequence, startOffset: Int): TextRange {
      var endOffset = startOffset
      while (endOffset < sequence.length && StringUtil.isWhiteSpace(sequence[endOffset])) {
        endOffset++
      }
      // whitespace that runs to the end of the text is the range itself
      return if (endOffset < sequence.length) getTextRange(document, sequence, endOffset) else TextRange(startOffset, endOffset)
    }

    private fun getCommentTextRange(sequence: CharSequence, startOffset: Int): TextRange {
      if (StringUtil.startsWith(sequence, startOffset, "//")) {
        // A line comment runs up to the '\n', which is not included, or to the end of the text.
        return getTextRangeUntil(sequence, startOffset, '\n', false)
      }

      var endOffset = startOffset + 2
      while (endOffset < sequence.length) {
        if (StringUtil.startsWith(sequence, endOffset, "*/")) {
          endOffset += 2
          break
        }
        endOffset++
      }

      return TextRange(startOffset, endOffset)
    }

    private fun isComment(sequence: CharSequence, startOffset: Int): Boolean {
      return sequence.startsWith("//", startOffset) || sequence.startsWith("/*", startOffset)
    }

    /**
     * The scan starts one character past startOffset, so an opening quote never matches itself.
     * For `"ab"` at 0 the closing quote is found at 3, giving (0, 4) when it is included. If no
     * end symbol is found, the range runs to the end of the text. The scan stops at the first end
     * symbol and does not track nesting.
     */
    private fun getTextRangeUntil(sequence: CharSequence, startOffset: Int, endSymbol: Char, includeEndSymbol: Boolean): TextRange {
      var endOffset = startOffset + 1
      while (endOffset < sequence.length) {
        if (sequence[endOffset] == endSymbol) {
          if (includeEndSymbol) endOffset++
          break
        }
        endOffset++
      }
      return TextRange(startOffset, endOffset)
    }

    private fun isOperatorSymbol(ch: Char): Boolean {
      return ch == '+' || ch == '-' ||
             ch == '*' || ch == '/' || ch == '%' ||
             ch == '&' || ch == '|' || ch == '^' ||
             ch == '<' || ch == '>' || ch == '!' || ch == '='
    }

    /**
     * Takes the longest run of operator characters, so `<<=` gives 3 characters and `->` gives 2.
     */
    private fun getCompositeOperatorSymbolTextRange(sequence: CharSequence, startOffset: Int): TextRange {
      var endOffset = startOffset
      while (endOffset < sequence.length && SimpleClangTidyAnnotationApplier.isOperatorSymbol(sequence[endOffset])) {
        endOffset++
      }
      return TextRange(startOffset, endOffset)
    }

    private fun getIdentifierTextRange(sequence: CharSequence, startOffset: Int): TextRange {
      var endOffset = startOffset
      // '#', '~' and ':' are accepted so that `std::vector`, `~Foo` or `#define` each form one
      // range.
      val identifierPredicate: (Char) -> Boolean = { c: Char ->
        Character.isLetterOrDigit(c) || c == '_' ||
        c == '#' || c == '~' || c == ':'
      }
      if (identifierPredicate(sequence[startOffset])) {
        while (endOffset < sequence.length && identifierPredicate(sequence[endOffset])) {
          endOffset++
        }
      }
      else {
        // Any other character gives a range of just that one character.
        endOffset = startOffset + 1
      }

      return TextRange(startOffset, endOffset)
    }
  }
}
