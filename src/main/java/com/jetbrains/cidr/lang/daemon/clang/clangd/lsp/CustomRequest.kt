package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp

import java.util.concurrent.CompletableFuture

/** A request of a custom task: its id, which the server's result names, and the result to come. */
class CustomRequest<T>(val id: Int, val result: CompletableFuture<T>)
