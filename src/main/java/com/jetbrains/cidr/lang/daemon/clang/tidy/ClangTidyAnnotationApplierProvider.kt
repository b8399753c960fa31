package com.jetbrains.cidr.lang.daemon.clang.tidy

/**
 * The first registered applier wins; with none registered, first() throws NoSuchElementException.
 */
object ClangTidyAnnotationApplierProvider {
  /** The registered applier of clang-tidy diagnostics. */
  @JvmStatic
  fun provide(): ClangTidyAnnotationApplier = ClangTidyAnnotationApplier.EP_NAME.extensionList.first()
}
