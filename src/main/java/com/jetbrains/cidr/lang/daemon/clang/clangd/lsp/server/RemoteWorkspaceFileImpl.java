/*
 * Stores one file's remote values in a map keyed by Key and falls back to each key's default when
 * a key is unset. Every put is reported to the listener together with the file's URL.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server;

import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.WorkspaceFileListener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public final class RemoteWorkspaceFileImpl implements RemoteWorkspaceFile {
  private final @NotNull String myUrl;
  private final @NotNull WorkspaceFileListener myListener;
  private final @NotNull Map<Key<?>, Object> myValues = new HashMap<>();

  public RemoteWorkspaceFileImpl(@NotNull String url, @NotNull WorkspaceFileListener listener) {
    myUrl = url;
    myListener = listener;
  }

  @Override
  public @NotNull String getUrl() {
    return myUrl;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getOrDefault(@NotNull Key<T> key) {
    // Tests containsKey rather than checking for null, so a null that was stored explicitly comes
    // back as null instead of the key's default.
    return myValues.containsKey(key) ? (T)myValues.get(key) : key.getDefaultValue();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void put(@NotNull Key<?> key, @Nullable Object value) {
    myValues.put(key, value);
    // The listener is called on every put, even when the new value equals the old one.
    myListener.onChanged(myUrl, (Key<Object>)key, value);
  }

  @Override
  public String toString() {
    return myUrl + " " + myValues;
  }
}
