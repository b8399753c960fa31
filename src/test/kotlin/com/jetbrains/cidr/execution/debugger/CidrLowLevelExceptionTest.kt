/*
 * Checks how a debugger stop, given as a suspension type plus the message text, maps to a known
 * low-level exception constant, and checks the flags read from that constant.
 */
package com.jetbrains.cidr.execution.debugger

import com.jetbrains.cidr.execution.debugger.breakpoints.CidrLowLevelException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CidrLowLevelExceptionTest {
  @Test
  fun `a stop reason is read as its signal or exception`() {
    val segv = CidrLowLevelException.detectLowLevelException(CidrSuspensionCause.Type.SIGNAL, "SIGSEGV: invalid address (fault address: 0x0)")
    assertEquals(CidrLowLevelException.SIGSEGV, segv)
    assertEquals("Signal SIGSEGV", segv!!.getPresentation())
    // A segmentation fault is not treated as a user-initiated interruption.
    assertFalse(CidrLowLevelException.isUserInitiatedInterruption(segv))
    assertEquals(CidrLowLevelException.WIN_0X80000003,
                 CidrLowLevelException.detectLowLevelException(CidrSuspensionCause.Type.EXCEPTION, "Exception 0x80000003 encountered"))
    assertTrue(CidrLowLevelException.isSoftwareBreakpointException(CidrLowLevelException.SIGTRAP))
    // A signal with no matching constant yields null rather than a catch-all value.
    assertNull(CidrLowLevelException.detectLowLevelException(CidrSuspensionCause.Type.SIGNAL, "SIGUSR1"))
  }
}
