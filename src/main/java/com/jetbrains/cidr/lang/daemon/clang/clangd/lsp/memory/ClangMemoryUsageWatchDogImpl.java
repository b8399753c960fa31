/*
 * Polls clangd for its memory use on a fixed-delay background schedule and keeps the last,
 * running-average and peak working set. Listeners on the watchdog topic learn of usage and limit
 * changes. The effective limit is either a custom value set through setMaxMemory or a registry
 * value in megabytes, which differs for indexer contexts. When a sample exceeds a positive limit,
 * the server is shut down and forcibly killed if it has not exited within five seconds. Disposal,
 * which the constructor ties to the daemon context, stops polling and reports zero usage.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.memory;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.registry.RegistryValue;
import com.intellij.openapi.util.registry.RegistryValueListener;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangStopData;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangDaemonContext;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangMemoryUsageInfo;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.server.ClangServerListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDog;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangMemoryUsageWatchDogListener;
import com.jetbrains.cidr.lang.daemon.clang.clangd.memory.ClangdMemoryUsageCollector;
import com.jetbrains.cidr.util.CidrConcurrentUtilsKt;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClangMemoryUsageWatchDogImpl implements ClangMemoryUsageWatchDog, ClangServerListener, Disposable {
  private static final Logger LOG = Logger.getInstance(ClangMemoryUsageWatchDog.class.getName());
  private static final int WAIT_FOR_REPLY = 10 * 1000;
  @NotNull
  private final ClangDaemonContext myContext;
  @NotNull
  private final ClangLanguageService myService;
  @NotNull
  private final AtomicLong myMemoryLimit = new AtomicLong(-1);
  @NotNull
  private final AtomicLong myLastReportedMemory = new AtomicLong(0);
  @NotNull
  private final AtomicLong myMaxReportedMemory = new AtomicLong(0);
  @NotNull
  private final AtomicLong myAverageReportedMemory = new AtomicLong(0);
  @NotNull
  private final AtomicLong myReportedMemoryCounter = new AtomicLong(0);

  @NotNull
  private final ScheduledFuture<?> myFuture;

  public ClangMemoryUsageWatchDogImpl(@NotNull ClangDaemonContext context, @NotNull ClangLanguageService service) {
    myContext = context;
    myService = service;
    Disposer.register(context, this);
    // Registry edits are broadcast only while no custom limit is in force, since a custom limit
    // overrides the registry value and the effective maximum would not change.
    getMaxMemoryRegistryValue(context.isAnyIndexer()).addListener(new RegistryValueListener() {
      @Override
      public void afterValueChanged(@NotNull RegistryValue value) {
        if (context.canPublishMessage() && !isCustomMemoryLimit()) {
          context.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC)
            .onMaxMemoryChanged(getMaxMemoryFromRegistryValue(value));
        }
      }
    }, context);
    context.getMessageBus().connect().subscribe(ClangServerListener.TOPIC, this);
    // The first poll runs after one second, then each run starts the context's delay after the
    // previous one finishes, so slow replies never overlap.
    myFuture = AppExecutorUtil.getAppScheduledExecutorService()
      .scheduleWithFixedDelay(this::requestState, 1000, context.getMemoryWatcherDelayMs(), TimeUnit.MILLISECONDS);
  }

  @Override
  public long getCurrentMemory() {
    return myLastReportedMemory.get();
  }

  @Override
  public long getUsedAverageMemory() {
    return myAverageReportedMemory.get();
  }

  @Override
  public long getUsedMaxMemory() {
    return myMaxReportedMemory.get();
  }

  @Override
  public long getMaxMemory() {
    long customMemoryLimit = myMemoryLimit.get();
    // Passing -1 to setMaxMemory therefore restores the registry-driven limit.
    if (customMemoryLimit != -1) {
      return customMemoryLimit;
    }
    return getMaxMemoryFromRegistryValue(getMaxMemoryRegistryValue(myContext.isAnyIndexer()));
  }

  @Override
  public long setMaxMemory(long maxMemory) {
    // Returns the previous raw value, which is -1 if no custom limit was set, not the effective
    // limit.
    long oldLimit = myMemoryLimit.get();
    myMemoryLimit.set(maxMemory);
    if (myContext.canPublishMessage()) {
      myContext.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC)
        .onMaxMemoryChanged(getMaxMemory());
    }
    return oldLimit;
  }

  @Override
  public void onServerFailure() {
    // Only listeners are told usage is zero; the stored last, average and peak values keep their
    // old samples.
    reportMemoryUsed(0);
  }

  @Override
  public void onServerShutDown() {
    reportMemoryUsed(0);
  }

  private void requestState() {
    try {
      // A null reply leaves all statistics untouched; timeouts and execution failures are logged
      // and the next scheduled poll simply tries again.
      @Nullable ClangMemoryUsageInfo memoryUsage = CidrConcurrentUtilsKt.waitCancelAndWriteActionAware(myService.getMemoryStat(), WAIT_FOR_REPLY, "memory stats");
      if (memoryUsage != null) {
        // The reported figure is scaled by 1024 into bytes, matching the byte-valued limit, which
        // is megabytes times 1024 times 1024.
        long workingSet = memoryUsage.getWorkingSet() * 1024L;
        myLastReportedMemory.set(workingSet);
        long measurementsCounter = myReportedMemoryCounter.incrementAndGet();
        // Incremental mean: newAvg = prevAvg*(n-1)/n + ws/n. With n=1 the result is ws; with
        // prevAvg 100, n=2 and ws 200 it is 50 + 100 = 150.
        myAverageReportedMemory.accumulateAndGet(
          workingSet,
          (prevAvg, newWorkingSet) -> Double.valueOf(prevAvg * ((double)(measurementsCounter - 1) / measurementsCounter) + (double)newWorkingSet / measurementsCounter).longValue()
        );
        myMaxReportedMemory.accumulateAndGet(workingSet, (prevMax, newWorkingSet) -> Math.max(prevMax, newWorkingSet));
        // The limit check runs before usage is published, so a restart has already been requested
        // when listeners see the oversized value.
        restartServerIfNecessary(workingSet);
        reportMemoryUsed(workingSet);
      }
    }
    catch (ExecutionException ex) {
      LOG.warn(ex);
    }
    catch (TimeoutException ex) {
      LOG.warn("Timeout when getting memory stats");
    }
  }

  private void restartServerIfNecessary(long workingSet) {
    long maxMemory = getMaxMemory();
    // A limit of zero or below disables restarts, as does any value stored under
    // DISABLE_MEMORY_LIMIT in the project's user data.
    if (isEnabled(maxMemory) && workingSet > maxMemory &&
        myContext.getProject().getUserData(ClangDaemonContext.DISABLE_MEMORY_LIMIT) == null) {
      // The native stack trace is fetched before shutdown is requested, and only for limits of at
      // least 4096 bytes.
      String nativeStackTrace = maxMemory >= 0x1000 ? "\n\n" + myService.getNativeStacktrace() : ""; //filter too small limits
      ClangStopData stopData = myService.shutDownServer();
      LOG.warn("Server was restarted because the memory limit was exceeded: " +
               workingSet / FileUtil.MEGABYTE + "M used of " + maxMemory / FileUtil.MEGABYTE + "M" + nativeStackTrace);
      ClangdMemoryUsageCollector.MEMORY_LIMIT_EXCEED.log();
      try {
        // Waits up to five seconds for the process exit code; interruption or failure is only
        // logged, while a timeout escalates to the kill callback.
        stopData.exitCode.get(5, TimeUnit.SECONDS);
      }
      catch (InterruptedException | ExecutionException ex) {
        LOG.warn(ex);
      }
      catch (TimeoutException ex) {
        LOG.warn("clangd is not down after 5 seconds, killing it.");
        stopData.killRunnable.run();
      }
    }
  }

  @Override
  public void dispose() {
    // Cancels with interruption so a poll blocked waiting for memory stats can stop.
    myFuture.cancel(true);
    reportMemoryUsed(0);
  }

  private void reportMemoryUsed(long howMuch) {
    if (myContext.canPublishMessage()) {
      myContext.getMessageBus().syncPublisher(ClangMemoryUsageWatchDogListener.TOPIC)
        .onUsedMemoryChanged(howMuch);
    }
  }

  private boolean isCustomMemoryLimit() {
    return myMemoryLimit.get() != -1;
  }

  private static boolean isEnabled(long maxMemory) {
    return maxMemory > 0;
  }

  private static long getMaxMemoryFromRegistryValue(@NotNull RegistryValue value) {
    // Converts the registry's megabyte count to bytes, e.g. 2048 becomes 2147483648.
    return 1024L * 1024 * value.asInteger();
  }

  @NotNull
  private static RegistryValue getMaxMemoryRegistryValue(boolean indexer) {
    return indexer ? Registry.get("clion.clangd.indexer.max.memory") : Registry.get("clion.clangd.max.memory");
  }
}
