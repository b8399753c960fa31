/*
 * Checks the execution helpers by their effects: which thread a block runs on, whether a captured
 * process returns its streams and exit code under both values of the on-IO property, and whether
 * cancelling a coroutine that owns a process handler ends the process.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.CapturingProcessRunner
import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.ThrowableComputable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue

class CidrCoroutineHelperTest {
  @Test
  fun `blocks run on the event thread or off it`() {
    // Both the lambda form and the ThrowableComputable form of runOnEDT must land on the event
    // thread, while runOnIO must not.
    assertTrue(runOnEDT<Boolean> { EventQueue.isDispatchThread() })
    assertTrue(runOnEDT(ThrowableComputable { EventQueue.isDispatchThread() }))
    assertFalse(runOnIO(ThrowableComputable<Boolean, Exception> { EventQueue.isDispatchThread() }))
    assertNotNull(runWithContextPropagationAndIndicator { ProgressManager.getInstance().getProgressIndicator() })
  }

  @Test
  fun `a process runs to its end, on IO or inline`() {
    for (onIO in listOf("true", "false")) {
      // The property selects the mode for this pass and is cleared after the loop, so later tests
      // see it unset.
      System.setProperty("cidr.run.processes.on.io", onIO)
      val runner = CapturingProcessRunner(CapturingProcessHandler(GeneralCommandLine("sh", "-c", "echo out; echo err >&2; exit 3")))
      val output = runProcessOnIO(runner, null, 10_000)
      // The shell prints out and err to the two streams and exits with 3; trim drops the newline
      // that echo adds.
      assertEquals(listOf("out", "err", 3), listOf(output.stdout.trim(), output.stderr.trim(), output.getExitCode()))
    }
    System.clearProperty("cidr.run.processes.on.io")
  }

  @Test
  fun `cancelling the coroutine destroys the process`() = runBlocking {
    val started = CompletableDeferred<Process>()
    val job = launch {
      withProcessHandleDestroy({ OSProcessHandler(GeneralCommandLine("sleep", "60")) }) { handler ->
        started.complete(handler.getProcess())
        // The block never finishes by itself, so only cancelling the job can end it.
        awaitCancellation()
      }
    }
    val process = started.await()
    assertTrue(process.isAlive)
    job.cancelAndJoin()
    // waitFor returning true within five seconds shows that the sleep 60 process was ended, not
    // left running.
    assertTrue(process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS))
  }
}
