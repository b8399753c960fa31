/*
 * Holds one clang-tidy check option as a mutable name-value pair. The no-argument constructor and
 * the setters let it be filled in field by field. Equality and hashing use both fields, so two
 * options with the same name but different values are not equal.
 */
package com.jetbrains.cidr.lang.inspections;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/**
 * One of clang-tidy's {@code CheckOptions}: a check's option and its value.
 */
public final class ClangTidyCheckOption {
  private @NotNull String myOptionName;
  private @NotNull String myOptionValue;

  public ClangTidyCheckOption() {
    this("", "");
  }

  public ClangTidyCheckOption(@NotNull String optionName, @NotNull String optionValue) {
    myOptionName = optionName;
    myOptionValue = optionValue;
  }

  public @NotNull String getOptionName() {
    return myOptionName;
  }

  public void setOptionName(@NotNull String optionName) {
    myOptionName = optionName;
  }

  public @NotNull String getOptionValue() {
    return myOptionValue;
  }

  public void setOptionValue(@NotNull String optionValue) {
    myOptionValue = optionValue;
  }

  @Override
  public boolean equals(Object o) {
    // A pattern-matching instanceof returns false for null or for any other type, so there is no
    // cast to fail.
    return o instanceof ClangTidyCheckOption option && myOptionName.equals(option.myOptionName) && myOptionValue.equals(option.myOptionValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myOptionName, myOptionValue);
  }
}
