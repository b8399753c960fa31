package com.jetbrains.cidr.lang;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A revision of the C or C++ standard, plain or with GNU extensions, as `-std=` names it.
 */
public enum OCLanguageStandard {
  /**
   * Each name is what -std= takes, and what fromName matches after its aliases are normalized.
   */
  C89("c89", false, 1989, false),
  C99("c99", false, 1999, false),
  C11("c11", false, 2011, false),
  C17("c17", false, 2017, false),
  C23("c23", false, 2023, false),
  GNU89("gnu89", false, 1989, true),
  GNU99("gnu99", false, 1999, true),
  GNU11("gnu11", false, 2011, true),
  GNU17("gnu17", false, 2017, true),
  GNU23("gnu23", false, 2023, true),
  CPP98("c++98", true, 1998, false),
  CPP11("c++11", true, 2011, false),
  CPP14("c++14", true, 2014, false),
  CPP17("c++17", true, 2017, false),
  CPP20("c++20", true, 2020, false),
  CPP23("c++23", true, 2023, false),
  GNUCPP98("gnu++98", true, 1998, true),
  GNUCPP11("gnu++11", true, 2011, true),
  GNUCPP14("gnu++14", true, 2014, true),
  GNUCPP17("gnu++17", true, 2017, true),
  GNUCPP20("gnu++20", true, 2020, true),
  GNUCPP23("gnu++23", true, 2023, true);

  private final @NonNls String myName;
  private final boolean myCpp;
  private final int myYear;
  private final boolean myGnu;

  OCLanguageStandard(@NonNls String name, boolean cpp, int year, boolean gnu) {
    myName = name;
    myCpp = cpp;
    myYear = year;
    myGnu = gnu;
  }

  /** Whether code written for {@code other} compiles under this standard: the same language, of that year or later. */
  public boolean supports(@NotNull OCLanguageStandard other) {
    // The GNU flag is ignored: gnu++14 supports c++11, and c++14 supports gnu++11; C and C++ never
    // support each other.
    return myCpp == other.myCpp && myYear >= other.myYear;
  }

  public boolean isCpp() {
    return myCpp;
  }

  /** The value of CMake's {@code CMAKE_CXX_STANDARD} or {@code CMAKE_C_STANDARD} for this standard. */
  public @NotNull @NonNls String getCMakeFlag() {
    // Two-digit years except for 1989, which gives 90: C11 gives 11, CPP98 gives 98.
    return myYear == 1989 ? "90" : String.valueOf(myYear % 100);
  }

  public @NotNull OCLanguageStandard toGNU() {
    for (OCLanguageStandard std : values()) {
      // A GNU standard maps to itself; one without a GNU entry of the same language and year stays
      // as it is.
      if (std.myGnu && std.myCpp == myCpp && std.myYear == myYear) return std;
    }
    return this;
  }

  public @NotNull @NonNls String getCommandLineFlag() {
    return "-std=" + myName;
  }

  public static @NotNull OCLanguageStandard latestCpp() {
    return CPP23;
  }

  public static @NotNull OCLanguageStandard latestC() {
    return C23;
  }

  /** The standard the last {@code -std=} (or MSVC's {@code /std:}) switch names, with the aliases compilers accept. */
  public static @Nullable OCLanguageStandard findLanguageStandard(@NotNull List<String> switches) {
    OCLanguageStandard found = null;
    for (String aSwitch : switches) {
      // "-std:" and "/std:" are both five characters long, so one substring fits both.
      String value = aSwitch.startsWith("-std=") ? aSwitch.substring("-std=".length())
                     : aSwitch.startsWith("/std:") || aSwitch.startsWith("-std:") ? aSwitch.substring("/std:".length()) : null;
      if (value != null) {
        OCLanguageStandard std = fromName(value);
        // A later recognized switch overrides an earlier one; unknown values are skipped, and with
        // no match the result is null.
        if (std != null) found = std;
      }
    }
    return found;
  }

  /**
   * The standard that the value of {@code __cplusplus} (or, for C, {@code __STDC_VERSION__}, 0 when undefined) stands for:
   * the first whose published value is not below it.
   */
  public static @NotNull OCLanguageStandard fromVersionMacro(boolean cpp, long value, boolean gnu) {
    // Index i of published goes with index i of standards; C89 has 0, since it defines no
    // __STDC_VERSION__.
    long[] published = cpp ? new long[]{199711L, 201103L, 201402L, 201703L, 202002L, 202302L}
                           : new long[]{0L, 199901L, 201112L, 201710L, 202311L};
    OCLanguageStandard[] standards = cpp ? new OCLanguageStandard[]{CPP98, CPP11, CPP14, CPP17, CPP20, CPP23}
                                         : new OCLanguageStandard[]{C89, C99, C11, C17, C23};
    // A value above every published one, e.g. 202400 for C++, gives the latest standard.
    OCLanguageStandard result = standards[standards.length - 1];
    for (int i = standards.length - 1; i >= 0; i--) {
      // The loop ends on the lowest match: 201402 gives CPP14, and 201500 gives CPP17.
      if (value <= published[i]) result = standards[i];
    }
    // GNU is applied only after the plain standard is found.
    return gnu ? result.toGNU() : result;
  }

  private static @Nullable OCLanguageStandard fromName(@NonNls @NotNull String name) {
    // Aliases become canonical names: c++1z gives c++17, gnu9x gnu99, c18 c17, c90 c89, C++LATEST
    // c++23; "$199" is group 1 followed by 99, as the pattern has only one group.
    String normalized = name.toLowerCase()
      .replace("++0x", "++11").replace("++1y", "++14").replace("++1z", "++17").replace("++2a", "++20")
      .replace("++2b", "++23").replace("c++latest", "c++23").replace("cxx", "c++")
      .replaceAll("^(c|gnu)9x$", "$199").replaceAll("^(c|gnu)1x$", "$111").replaceAll("^(c|gnu)18$", "$117")
      .replaceAll("^(c|gnu)2x$", "$123").replaceAll("^(c|gnu)90$", "$189");
    // Exact match only; a name still unknown gives null.
    for (OCLanguageStandard std : values()) {
      if (std.myName.equals(normalized)) return std;
    }
    return null;
  }
}
