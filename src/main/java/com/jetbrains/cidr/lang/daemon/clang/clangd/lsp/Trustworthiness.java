package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp;

/**
 * What is doubtful about a compile command, as bits: 1 - there is no command, 2 - the configuration is guessed,
 * 4 - the command names no target.
 */
public final class Trustworthiness {
  private final int myFlags;

  public Trustworthiness() {
    this(0);
  }

  public Trustworthiness(int flags) {
    myFlags = flags;
  }

  /**
   * Returns a new instance and only ever adds bits; for example, with(2) then with(4) gives flags
   * 6.
   */
  public Trustworthiness with(int flag) {
    return new Trustworthiness(myFlags | flag);
  }

  /** Whether the command names no target, so that target-specific diagnostics are not to be trusted. */
  public boolean hasNoTarget() {
    return (myFlags & 4) != 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Trustworthiness && ((Trustworthiness)o).myFlags == myFlags;
  }

  @Override
  public int hashCode() {
    // Equal flags mean equal objects, so the flags themselves serve as the hash.
    return myFlags;
  }

  @Override
  public String toString() {
    return "Trustworthiness(" + myFlags + ")";
  }
}
