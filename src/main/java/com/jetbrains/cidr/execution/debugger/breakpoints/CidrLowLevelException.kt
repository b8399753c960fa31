/*
 * Maps the text of a debugger stop reason to a fixed set of Windows exceptions, Unix signals and
 * Mach exceptions, and classifies the result. detectLowLevelException finds an entry by matching
 * the start of the reason against each entry's identifier. The match then feeds
 * isUserInitiatedInterruption and isSoftwareBreakpointException, which check membership in two
 * fixed sets. getSupportedExceptions filters the entries by kind against the running OS.
 */
package com.jetbrains.cidr.execution.debugger.breakpoints

import com.intellij.openapi.util.SystemInfo
import com.jetbrains.cidr.execution.CidrDebuggerBundle
import com.jetbrains.cidr.execution.debugger.CidrSuspensionCause

/**
 * Low-level exceptions and signals the debugger may stop on, such as:
 * - "Windows RT breakpoint"
 * - "Mac OS RT breakpoint"
 * - "SIGINT signal"
 * etc.
 */
enum class CidrLowLevelException(val kind: Kind,
                                 val description: String,
                                 private val myRealName: String? = null) {

    // Identified by its exception code rather than by its enum name
    WIN_0X80000003(
        Kind.WIN32_EXCEPTION,
        CidrDebuggerBundle.message("debug.lowLevel.exception.win32.description.0x80000003"),
        myRealName = "0x80000003"),

    SIGBUS(Kind.UNIX_SIGNAL,
            CidrDebuggerBundle.message("debug.lowLevel.exception.unix.signal.description.SIGBUS")),
    SIGCHLD(Kind.UNIX_SIGNAL,
            CidrDebuggerBundle.message("debug.lowLevel.exception.unix.signal.description.SIGCHLD")),
    SIGINT(Kind.UNIX_SIGNAL,
           CidrDebuggerBundle.message("debug.lowLevel.exception.unix.signal.description.SIGINT")),
    SIGSEGV(Kind.UNIX_SIGNAL,
            CidrDebuggerBundle.message("debug.lowLevel.exception.unix.signal.description.SIGSEGV")),
    SIGSTOP(Kind.UNIX_SIGNAL,
            CidrDebuggerBundle.message("debug.lowLevel.exception.unix.signal.description.SIGSTOP")),
    SIGTSTP(Kind.UNIX_SIGNAL,
            CidrDebuggerBundle.message("debug.lowLevel.exception.unix.signal.description.SIGTSTP")),
    SIGTRAP(Kind.UNIX_SIGNAL,
            CidrDebuggerBundle.message("debug.lowLevel.exception.unix.signal.description.SIGTRAP")),

    EXC_BREAKPOINT(Kind.MACH_EXCEPTION,
                   CidrDebuggerBundle.message("debug.lowLevel.exception.mach.description.EXC_BREAKPOINT")),

    /**
     * UNKNOWN has an empty description and an empty kind description, and getSupportedExceptions
     * never includes it.
     */
    UNKNOWN(Kind.UNKNOWN, "");

    enum class Kind(val description: String) {
        WIN32_EXCEPTION(CidrDebuggerBundle.message("debug.lowLevel.exception.win32.kind")),
        UNIX_SIGNAL(CidrDebuggerBundle.message("debug.lowLevel.exception.unix.signal.kind")),
        MACH_EXCEPTION(CidrDebuggerBundle.message("debug.lowLevel.exception.mach.kind")),
        UNKNOWN("")
    }

    /**
     * The stored real name wins when present, so WIN_0X80000003 yields "0x80000003", while every
     * other entry yields its constant name, such as "SIGINT".
     */
    fun getIdentifier(): String = myRealName ?: name

    /**
     * For SIGINT this is the Unix signal kind description, a space, then "SIGINT". For UNKNOWN it
     * is " UNKNOWN", because its kind description is empty.
     */
    fun getPresentation(): String = "${kind.description} ${getIdentifier()}"

    companion object {
        /**
         * Any cause type other than EXCEPTION or SIGNAL returns null before the reason is read.
         */
        fun detectLowLevelException(type: CidrSuspensionCause.Type, reason: String): CidrLowLevelException? {
            if (type != CidrSuspensionCause.Type.EXCEPTION && type != CidrSuspensionCause.Type.SIGNAL) {
                return null
            }

            // Only a leading "Exception " is stripped, so "Exception 0x80000003 ..." matches
            // WIN_0X80000003. Entries are tried in declaration order with a case-insensitive
            // prefix test, and the first match wins. For example, "sigsegv at ..." gives SIGSEGV,
            // and a reason that matches nothing gives null.
            val withoutPrefix = reason.removePrefix("Exception ")
            return entries.firstOrNull { withoutPrefix.startsWith(it.getIdentifier(), ignoreCase = true) }
        }

        private val myUserInitiatedInterruptions = hashSetOf(
            WIN_0X80000003, SIGINT, SIGSTOP, SIGTSTP,
            SIGTRAP, EXC_BREAKPOINT
        )

        /**
         * A null input, meaning nothing was detected, is never treated as user-initiated.
         */
        fun isUserInitiatedInterruption(lowLevelException: CidrLowLevelException?): Boolean =
                lowLevelException != null && myUserInitiatedInterruptions.contains(lowLevelException)

        private val mySoftwareBreakpointExceptions = hashSetOf(
            // Windows breakpoint exception code
            WIN_0X80000003,

            // Software breakpoint signal on UNIX-like systems
            SIGTRAP,

            // Mac OS X RT breakpoint
            EXC_BREAKPOINT
        )

        /**
         * Like the check above, null yields false, and only the three breakpoint entries count.
         */
        fun isSoftwareBreakpointException(lowLevelException: CidrLowLevelException?): Boolean =
                lowLevelException != null && mySoftwareBreakpointExceptions.contains(lowLevelException)

        /**
         * On Linux this gives the seven Unix signals. Windows adds WIN_0X80000003, and macOS adds
         * EXC_BREAKPOINT.
         */
        fun getSupportedExceptions(): List<CidrLowLevelException> =
            entries.filter {
                when (it.kind) {
                    Kind.WIN32_EXCEPTION -> SystemInfo.isWindows
                    Kind.UNIX_SIGNAL -> true
                    Kind.MACH_EXCEPTION -> SystemInfo.isMac
                    Kind.UNKNOWN -> false
                }
            }
    }
}
