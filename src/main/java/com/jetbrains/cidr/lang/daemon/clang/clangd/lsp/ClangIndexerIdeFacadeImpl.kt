/*
 * Indexer-side facade with all of its behaviour inherited from ClangIdeFacadeImpl.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

class ClangIndexerIdeFacadeImpl(descriptor: String) : ClangIdeFacadeImpl(descriptor)
