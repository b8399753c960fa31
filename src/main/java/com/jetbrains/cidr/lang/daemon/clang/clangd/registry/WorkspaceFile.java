package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of one file in a clangd workspace: values by key, each key with its default.
 */
public interface WorkspaceFile {
  @NotNull String getUrl();

  <T> T getOrDefault(@NotNull Key<T> key);

  /**
   * The value's type is not tied to the key's here, so the caller keeps them matching.
   */
  void put(@NotNull Key<?> key, @Nullable Object value);

  /**
   * Key does not override equals or hashCode, so two keys with the same name are different keys;
   * share one instance.
   */
  final class Key<T> {
    private final @NonNls @NotNull String myName;
    private final @Nullable T myDefaultValue;

    public Key(@NonNls @NotNull String name, @Nullable T defaultValue) {
      myName = name;
      myDefaultValue = defaultValue;
    }

    public @Nullable T getDefaultValue() {
      return myDefaultValue;
    }

    @Override
    public String toString() {
      return myName;
    }
  }
}
