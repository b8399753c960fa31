// Stand-in for the IntelliJ Platform's HighlightInfo: one highlight of a file (range, type and severity, description,
// tooltip, problem group, text attributes) and the quick fixes registered with it, each with its options.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.annotation.ProblemGroup;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

public final class HighlightInfo implements Segment {
  public final @NotNull HighlightInfoType type;
  public final int startOffset;
  public final int endOffset;
  private final @NotNull HighlightSeverity mySeverity;
  private final @Nullable String myDescription;
  private final @Nullable String myToolTip;
  private final boolean myAfterEndOfLine;
  private final @Nullable ProblemGroup myProblemGroup;
  private final @Nullable TextAttributes myTextAttributes;
  private final @NotNull List<Fix> myFixes;

  private HighlightInfo(@NotNull Builder builder) {
    type = builder.myType;
    startOffset = builder.myRange.getStartOffset();
    endOffset = builder.myRange.getEndOffset();
    mySeverity = builder.mySeverity != null ? builder.mySeverity : builder.myType.getSeverity(null);
    myDescription = builder.myDescription;
    myToolTip = builder.myToolTip;
    myAfterEndOfLine = builder.myEndOfLine;
    myProblemGroup = builder.myProblemGroup;
    myTextAttributes = builder.myTextAttributes;
    myFixes = Collections.unmodifiableList(new ArrayList<>(builder.myFixes));
  }

  public static @NotNull Builder newHighlightInfo(@NotNull HighlightInfoType type) {
    return new Builder(type);
  }

  /** How a problem of the severity is highlighted. */
  public static @NotNull ProblemHighlightType convertSeverityToProblemHighlight(@NotNull HighlightSeverity severity) {
    // Any other severity, such as a server error or warning, gives INFORMATION in this stub,
    // whereas the platform gives GENERIC_ERROR_OR_WARNING.
    if (severity == HighlightSeverity.ERROR) return ProblemHighlightType.GENERIC_ERROR;
    if (severity == HighlightSeverity.WARNING) return ProblemHighlightType.WARNING;
    if (severity == HighlightSeverity.WEAK_WARNING) return ProblemHighlightType.WEAK_WARNING;
    return ProblemHighlightType.INFORMATION;
  }

  @Override
  public int getStartOffset() {
    return startOffset;
  }

  @Override
  public int getEndOffset() {
    return endOffset;
  }

  public @NotNull HighlightSeverity getSeverity() {
    return mySeverity;
  }

  public @Nullable String getDescription() {
    return myDescription;
  }

  public @Nullable String getToolTip() {
    return myToolTip;
  }

  public boolean isAfterEndOfLine() {
    return myAfterEndOfLine;
  }

  public @Nullable ProblemGroup getProblemGroup() {
    return myProblemGroup;
  }

  /** The attributes set on the highlight, else those its type has in the scheme (the global one when none is given). */
  public @Nullable TextAttributes getTextAttributes(@Nullable PsiElement element, @Nullable EditorColorsScheme scheme) {
    if (myTextAttributes != null) return myTextAttributes;
    EditorColorsScheme colors = scheme != null ? scheme : EditorColorsManager.getInstance().getGlobalScheme();
    return colors.getAttributes(type.getAttributesKey());
  }

  /** Gives each registered fix and its range to the processor, until the processor returns something. */
  public <T> @Nullable T findRegisteredQuickFix(@NotNull BiFunction<? super IntentionActionDescriptor, ? super TextRange, ? extends T> processor) {
    for (Fix fix : myFixes) {
      T result = processor.apply(fix.descriptor, fix.range);
      if (result != null) return result;
    }
    return null;
  }

  @Override
  public String toString() {
    return "HighlightInfo(" + mySeverity + ", " + startOffset + "-" + endOffset + ", " + myDescription + ")";
  }

  /** A registered quick fix: its action, name and options. */
  public static final class IntentionActionDescriptor {
    private final @NotNull IntentionAction myAction;
    private final @Nullable List<? extends IntentionAction> myOptions;
    private final @Nullable String myDisplayName;

    IntentionActionDescriptor(@NotNull IntentionAction action, @Nullable List<? extends IntentionAction> options, @Nullable String displayName) {
      myAction = action;
      myOptions = options;
      myDisplayName = displayName;
    }

    public @NotNull IntentionAction getAction() {
      return myAction;
    }

    public @NotNull List<? extends IntentionAction> getOptions() {
      return myOptions != null ? myOptions : Collections.emptyList();
    }

    public @Nullable String getDisplayName() {
      return myDisplayName;
    }
  }

  private record Fix(@NotNull IntentionActionDescriptor descriptor, @Nullable TextRange range) {}

  public static final class Builder {
    private final @NotNull HighlightInfoType myType;
    private TextRange myRange = new TextRange(0, 0);
    private HighlightSeverity mySeverity;
    private String myDescription;
    private String myToolTip;
    private boolean myEndOfLine;
    private ProblemGroup myProblemGroup;
    private TextAttributes myTextAttributes;
    private final List<Fix> myFixes = new ArrayList<>();

    private Builder(@NotNull HighlightInfoType type) {
      myType = type;
    }

    public @NotNull Builder range(@NotNull TextRange range) {
      myRange = range;
      return this;
    }

    public @NotNull Builder severity(@NotNull HighlightSeverity severity) {
      mySeverity = severity;
      return this;
    }

    public @NotNull Builder description(@NotNull String description) {
      myDescription = description;
      return this;
    }

    public @NotNull Builder descriptionAndTooltip(@NotNull String description) {
      myDescription = description;
      myToolTip = description;
      return this;
    }

    public @NotNull Builder escapedToolTip(@NotNull String toolTip) {
      myToolTip = toolTip;
      return this;
    }

    public @NotNull Builder endOfLine() {
      myEndOfLine = true;
      return this;
    }

    public @NotNull Builder problemGroup(@NotNull ProblemGroup problemGroup) {
      myProblemGroup = problemGroup;
      return this;
    }

    public @NotNull Builder textAttributes(@NotNull TextAttributes attributes) {
      myTextAttributes = attributes;
      return this;
    }

    /**
     * The key is ignored in this stub, while the platform keeps it in the fix's descriptor.
     */
    public @NotNull Builder registerFix(@NotNull IntentionAction action, @Nullable List<? extends IntentionAction> options,
                                        @Nullable String displayName, @Nullable TextRange fixRange, @Nullable HighlightDisplayKey key) {
      myFixes.add(new Fix(new IntentionActionDescriptor(action, options, displayName), fixRange));
      return this;
    }

    /**
     * This stub always builds the highlight and never returns null, unlike the platform, which
     * gives null when a highlight filter rejects it.
     */
    public @Nullable HighlightInfo create() {
      return new HighlightInfo(this);
    }
  }
}
