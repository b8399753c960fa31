package com.jetbrains.cidr.lang.workspace.compiler;

import com.jetbrains.cidr.lang.OCLanguageStandard;
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The facts about a compiler that its settings carry, each under its typed key.
 */
public final class OCCompilerFeatures {
  /**
   * Without equals, a key's identity is its instance, so two Types with the same name are
   * different keys. The name only serves toString.
   */
  public static final class Type<T> {
    private final @NonNls @NotNull String myName;

    public Type(@NonNls @NotNull String name) {
      myName = name;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  /**
   * The probe sets this from the version macros whenever the compiler runs successfully.
   */
  public static final Type<OCLanguageStandard> LANGUAGE_STANDARD = new Type<>("LANGUAGE_STANDARD");
  public static final Type<CUDAToolkitInfo> CUDA_TOOLKIT = new Type<>("CUDA_TOOLKIT");

  public static final class HostCompilerFlags {
    /** For CUDA: the switches of the host compiler that nvcc drives. */
    public static final Type<CidrCompilerSwitches> HOST_COMPILER_FLAGS = new Type<>("HOST_COMPILER_FLAGS");
  }

  public static final class HostCompilerKind {
    /** For CUDA: the kind of the host compiler that nvcc drives. */
    public static final Type<OCCompilerKind> HOST_COMPILER_KIND = new Type<>("HOST_COMPILER_KIND");
  }

  public static final class Feature {
    /** Set when the compiler takes IAR's `@` data placement operator. */
    public static final Type<Boolean> DATA_PLACEMENT_OPERATOR = new Type<>("DATA_PLACEMENT_OPERATOR");
  }
}
