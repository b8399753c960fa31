/*
 * Lets blocking callers run work in coroutines. Each helper wraps its work in
 * runBlockingCancellable or a modal progress, switches to the IO or EDT dispatcher, and returns
 * the result to the calling thread. withProcessHandleDestroy gets a process handler without
 * cancellation, hands it to a block, and destroys it once the block ends or fails.
 */
@file:JvmName("CidrCoroutineHelper")

package com.jetbrains.cidr.execution

import com.intellij.execution.ExecutionException
import com.intellij.execution.process.CapturingProcessRunner
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.progress.checkCanceled
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Blocks the calling thread until the block finishes on the IO dispatcher.
 */
fun <T> runWithContextPropagationAndIndicator(block: () -> T): T {
    return runBlockingCancellable {
        withContext(Dispatchers.IO, CidrCoroutineHelperRunWithContextPropagationAndIndicatorBlock(block))
    }
}

@Throws(ExecutionException::class)
fun <T> runComputableWithModalProgressBlocking(project: Project, title: String, computable: ThrowableComputable<T, ExecutionException>): T {
    return runWithModalProgressBlocking(project, title) {
        computable.compute()
    }
}

fun <T> runOnEDT(runnable: Runnable) {
    runBlockingCancellable {
        withContext(Dispatchers.EDT, CidrCoroutineHelperRunOnEDTRunnable(runnable))
    }
}

@Throws(ExecutionException::class)
fun <T> runOnEDT(computable: ThrowableComputable<T, ExecutionException>): T {
    return runBlockingCancellable {
        withContext(Dispatchers.EDT, CidrCoroutineHelperRunOnEDTComputable(computable))
    }
}

fun <T> runOnEDT(block: () -> T): T {
    return runBlockingCancellable {
        withContext(Dispatchers.EDT, CidrCoroutineHelperRunOnEDTBlock(block))
    }
}

@Throws(Throwable::class)
fun <T, E : Throwable> runOnIO(computable: ThrowableComputable<T, E>): T {
    return runBlockingCancellable {
        withContext(Dispatchers.IO, CidrCoroutineHelperRunOnIOComputable(computable))
    }
}

fun runProcessOnIO(runner: CapturingProcessRunner, indicator: ProgressIndicator?, timeout: Int): ProcessOutput {
    // Picks the runProcess overload by whether an indicator was given, with the same timeout in
    // both cases.
    val callable = {
        if (indicator != null) {
            runner.runProcess(indicator, timeout)
        } else {
            runner.runProcess(timeout)
        }
    }
    // The registry flag picks the path. Both paths are non-cancellable, so cancelling the caller
    // does not abandon the running process.
    return if (Registry.`is`("cidr.run.processes.on.io")) {
        runBlockingCancellable {
            withContext(Dispatchers.IO + NonCancellable, CidrCoroutineHelperRunProcessOnIOCallable(callable))
        }
    } else {
        Cancellation.withNonCancelableSection().use {
            callable()
        }
    }
}

suspend fun <T, Handler : ProcessHandler> withProcessHandleDestroy(
    processHandlerSupplier: suspend () -> Handler,
    block: suspend CoroutineScope.(Handler) -> T
): T = coroutineScope {
    // Shared by the launched job, the supplier step and the finally block. The finally block
    // destroys whatever handler this holds.
    val processHandlerRef = AtomicReference<ProcessHandler?>()
    // UNDISPATCHED starts the job on this thread at once, so it is already running before the
    // handler is created.
    val job = launch(start = CoroutineStart.UNDISPATCHED, block = CidrCoroutineHelperWithProcessHandleDestroyOnCancel(processHandlerRef))

    try {
        // The supplier runs under NonCancellable, so cancellation cannot interrupt creating the
        // handler. checkCanceled then honours any cancel that came meanwhile.
        withContext(NonCancellable, CidrCoroutineHelperWithProcessHandleDestroySupplyHandler(processHandlerRef, processHandlerSupplier))
        checkCanceled()
        @Suppress("UNCHECKED_CAST")
        block(processHandlerRef.get() as Handler)
    } finally {
        // Runs whether the block returned, threw or was cancelled. Cancelling the job afterwards
        // lets coroutineScope complete.
        processHandlerRef.get()?.destroyProcessNoThreadLeak()
        job.cancel()
    }
}

private suspend fun <Handler : ProcessHandler> Handler.destroyProcessNoThreadLeak() {
    // notify start first if nobody has, then destroy
    if (!isStartNotified && !isProcessTerminated && !isProcessTerminating) {
        withContext(NonCancellable) {
            startNotify()
        }
    }
    destroyProcess()
}
