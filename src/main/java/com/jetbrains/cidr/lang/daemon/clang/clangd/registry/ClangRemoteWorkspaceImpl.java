/*
 * Holds the client-side state of a remote clangd workspace: per-file flags through the base class,
 * the URLs of unsaved files, the loaded index and graph URIs, the C++20 module mapping, a pause
 * flag, and compilation-database batches kept compressed. Each file it creates gets this object as
 * its listener, so onChanged can keep the unsaved set in step with the IS_SAVED key. CDB batches
 * pile up until one marked as last arrives, and the next batch after that starts a new series.
 * getCDBs decompresses the batches lazily from a snapshot, and clear resets the workspace-level
 * fields.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.intellij.concurrency.ConcurrentCollectionFactory;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangCompressionUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangLanguageServiceUtils;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.CLionModuleMappingParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionReparseTextDocumentParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.params.ClionSetCDBParams;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.RemoteWorkspaceFileImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangRemoteWorkspaceImpl extends AbstractClangWorkspace<RemoteWorkspaceFile> implements ClangRemoteWorkspace, WorkspaceFileListener {
  @NotNull
  private final Set<String> myUnsavedFiles = ConcurrentCollectionFactory.createConcurrentSet();
  @Nullable
  private volatile String myIndexUri = null;
  @Nullable
  private volatile CLionModuleMappingParams myCpp20ModuleMapping = null;
  @Nullable
  private volatile String myLoadedGraphUri = null;
  @NotNull
  private final List<CompressedCDBBatch> myCompressedCDBs = Collections.synchronizedList(new ArrayList<>());
  private volatile boolean myIsPaused = false;

  @Override
  public @NotNull Set<String> getUnsavedFiles() {
    // Returns an immutable snapshot, so later saves or edits do not show through to the caller.
    return Set.copyOf(myUnsavedFiles);
  }

  @Override
  public @Nullable String getLoadedIndexParams() {
    return myIndexUri;
  }

  @Override
  public void setLoadedIndexParams(@NotNull String uri) {
    myIndexUri = uri;
  }

  @Override
  public @Nullable CLionModuleMappingParams getCpp20ModuleMapping() {
    return myCpp20ModuleMapping;
  }

  @Override
  public void setCpp20ModuleMapping(@Nullable CLionModuleMappingParams mapping) {
    myCpp20ModuleMapping = mapping;
  }

  @Override
  public @Nullable String getLoadedGraphUri() {
    return myLoadedGraphUri;
  }

  @Override
  public void setLoadedGraphUri(@NotNull String uri) {
    myLoadedGraphUri = uri;
  }

  @Override
  public @NotNull Iterable<ClionSetCDBParams> getCDBs() {
    // The copy is taken under the lock, so a later addOrSetCDB or clear does not affect iteration.
    // Each call to iterator() decompresses the batches again, one per next().
    final List<CompressedCDBBatch> copy;
    synchronized (myCompressedCDBs) {
      copy = new ArrayList<>(myCompressedCDBs);
    }
    return new Iterable<>() {
      @Override
      public @NotNull Iterator<ClionSetCDBParams> iterator() {
        return new MappingIterator<>(copy.iterator(), batch -> ClangCompressionUtil.extractCDBParams(batch.data()));
      }
    };
  }

  @Override
  public void addOrSetCDB(@NotNull ClionSetCDBParams params) {
    synchronized (myCompressedCDBs) {
      // a batch arriving after a completed series starts a new series
      if (!myCompressedCDBs.isEmpty() && myCompressedCDBs.get(myCompressedCDBs.size() - 1).isLastBatch()) {
        myCompressedCDBs.clear();
      }
      // Stores the compressed bytes together with the last-batch flag. For example, with A (not
      // last) and B (last) stored, a new batch C clears the list, which then holds only C.
      myCompressedCDBs.add(new CompressedCDBBatch(ClangLanguageServiceUtils.compressWithoutStringConversion(params),
                                                  params.getLastBatch()));
    }
  }

  @Override
  public boolean isOpenedRemotely(@NotNull String url) {
    return apply(url, wf -> wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED));
  }

  @Override
  public boolean isClosedRemotely(@NotNull String url) {
    return apply(url, wf -> !wf.getOrDefault(RemoteWorkspaceFile.IS_OPENED));
  }

  @Override
  public boolean isParsed(@NotNull String url) {
    return apply(url, wf -> wf.getOrDefault(RemoteWorkspaceFile.IS_PARSED));
  }

  @Override
  public ClionReparseTextDocumentParams getReparseParams(@NotNull String url) {
    return apply(url, RemoteWorkspaceFile::getReparseParams);
  }

  @Override
  public String getContent(@NotNull String url) {
    return apply(url, RemoteWorkspaceFile::getContent);
  }

  @Override
  public boolean isPaused() {
    return myIsPaused;
  }

  @Override
  public void setPaused(boolean isPaused) {
    myIsPaused = isPaused;
  }

  @Override
  protected @NotNull RemoteWorkspaceFile createWorkspaceFile(@NotNull String url) {
    return new RemoteWorkspaceFileImpl(url, this);
  }

  @Override
  public <T> void onChanged(@NotNull String url, WorkspaceFile.@NotNull Key<T> key, @Nullable T value) {
    // Keys are compared by identity. Because of Objects.equals, a null or false value marks the
    // file as unsaved.
    if (key == RemoteWorkspaceFile.IS_SAVED) {
      if (Objects.equals(value, true)) {
        myUnsavedFiles.remove(url);
      } else {
        myUnsavedFiles.add(url);
      }
    }
  }

  @Override
  public void clear() {
    super.clear();
    myIndexUri = null;
    myCpp20ModuleMapping = null;
    myLoadedGraphUri = null;
    myCompressedCDBs.clear();
  }

  /**
   * Sums the compressed byte lengths of the current series, not the decompressed size; two batches
   * of 100 and 40 bytes give 140.
   */
  public int getCompressedCDBSize() {
    int size = 0;
    synchronized (myCompressedCDBs) {
      for (CompressedCDBBatch batch : myCompressedCDBs) size += batch.data.length;
    }
    return size;
  }

  private record CompressedCDBBatch(byte @NotNull [] data, boolean isLastBatch) {}

  /**
   * Applies the mapping to each element as next() is called. remove() passes through to the
   * wrapped iterator, which in getCDBs is the snapshot copy, not the stored list.
   */
  private static class MappingIterator<F,T> implements Iterator<T> {
    @NotNull private final Iterator<F> myIterator;
    @NotNull private final Function<F,T> myMapping;

    private MappingIterator(@NotNull Iterator<F> origIter, @NotNull Function<F,T> mapping) {
      myIterator = origIter;
      myMapping = mapping;
    }

    @Override
    public boolean hasNext() {
      return myIterator.hasNext();
    }

    @Override
    public T next() {
      return myMapping.apply(myIterator.next());
    }

    @Override
    public void remove() {
      myIterator.remove();
    }
  }
}
