/*
 * Keeps one lazily created workspace file and one reentrant lock per URL, and runs caller
 * callbacks on those files while holding their locks. Each public entry point records a start
 * time, may wrap the work in a blocking read action, then goes through the single-URL or multi-URL
 * applyImpl: get or create entries, lock, record wait time, run the callback, unlock, record total
 * time. The modify variants wrap a Consumer as a Function that returns a dummy value. Timings go
 * into two TimeStats: one for every call and one for calls made on the dispatch thread.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.registry;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractClangWorkspace<WF extends WorkspaceFile> implements ClangWorkspace<WF> {

    /**
     * Keyed by URL; each entry pairs the workspace file with the lock that guards it, and entries
     * stay until clear() is called.
     */
    @NotNull
    private final ConcurrentHashMap<String, FileAndLock> myUrl2FileStateMap;

    @NotNull
    private final TimeStats myTimeStats;

    /**
     * Fed only when the calling thread is the dispatch thread, so its counts are a subset of
     * myTimeStats.
     */
    @NotNull
    private final TimeStats myAWTTimeStats;

    {
        myUrl2FileStateMap = new ConcurrentHashMap<>();
        myTimeStats = new TimeStats();
        myAWTTimeStats = new TimeStats();
    }

    /**
     * Called from the FileAndLock constructor inside computeIfAbsent, so it runs while the map
     * computes the entry for that URL.
     */
    @NotNull
    abstract protected WF createWorkspaceFile(@NotNull String url);

    @Override
    public List<String> getRegisteredUrls() {
        // Returns a snapshot copy, so later registrations or clear() do not change the returned
        // list.
        return new ArrayList<>(myUrl2FileStateMap.keySet());
    }

    @Override
    public void modify(@NotNull String url, @NotNull Consumer<WF> consumer) {
        modifyImpl(System.nanoTime(), url, consumer);
    }

    @Override
    public void modifyWithRead(@NotNull String url, @NotNull Consumer<WF> consumer) {
        long opStart = System.nanoTime();
        // The start time is taken before the read action, so time spent waiting for read access is
        // counted as lock wait time.
        ReadAction.runBlocking(() -> modifyImpl(opStart, url, consumer));
    }

    private void modifyImpl(long opStart, @NotNull String url, @NotNull Consumer<WF> consumer) {
        // The dummy return value lets void callbacks reuse the Function-based path and its timing.
        applyImpl(opStart, url, wf -> {
            consumer.accept(wf);
            return 0;
        });
    }

    @Override
    public <T> T apply(@NotNull String url, @NotNull Function<WF, T> consumer) {
        return applyImpl(System.nanoTime(), url, consumer);
    }

    @Override
    public <T> T applyWithRead(@NotNull String url, @NotNull Function<WF, T> consumer) {
        long opStart = System.nanoTime();
        return ReadAction.computeBlocking(() -> applyImpl(opStart, url, consumer));
    }

    public <T> T applyImpl(long opStart, @NotNull String url, @NotNull Function<WF, T> consumer) {
        // Checked before locking, so both stats updates of this call agree on which TimeStats they
        // feed.
        boolean isDispatchThread = ApplicationManager.getApplication().isDispatchThread();
        FileAndLock fileAndLock = getOrCreate(url);
        fileAndLock.lock.lock();
        try {
            afterLockEntered(opStart, isDispatchThread);
            return consumer.apply(fileAndLock.workspaceFile);
        }
        finally {
            fileAndLock.lock.unlock();
            afterOperationCompleted(opStart, isDispatchThread);
        }
    }

    @Override
    public void modify(@NotNull List<String> urls, @NotNull Consumer<Map<String, WF>> consumer) {
        modifyImpl(System.nanoTime(), urls, consumer);
    }

    @Override
    public void modifyWithRead(@NotNull List<String> urls, @NotNull Consumer<Map<String, WF>> consumer) {
        long opStart = System.nanoTime();
        ReadAction.runBlocking(() -> modifyImpl(opStart, urls, consumer));
    }

    public void modifyImpl(long opStart, @NotNull List<String> urls, @NotNull Consumer<Map<String, WF>> consumer) {
        applyImpl(opStart, urls, wfMap -> {
            consumer.accept(wfMap);
            return 0;
        });
    }

    @Override
    public <T> T apply(@NotNull List<String> urls, @NotNull Function<Map<String, WF>, T> consumer) {
        return applyImpl(System.nanoTime(), urls, consumer);
    }

    @Override
    public <T> T applyWithRead(@NotNull List<String> urls, @NotNull Function<Map<String, WF>, T> consumer) {
        long opStart = System.nanoTime();
        return ReadAction.computeBlocking(() -> applyImpl(opStart, urls, consumer));
    }

    public <T> T applyImpl(long opStart, @NotNull List<String> urls, @NotNull Function<Map<String, WF>, T> consumer) {
        boolean isDispatchThread = ApplicationManager.getApplication().isDispatchThread();
        // locks are taken in a fixed (sorted) order to avoid deadlocks between concurrent multi-file operations
        List<String> sortedUrls = new ArrayList<>(urls);
        sortedUrls.sort(Comparator.naturalOrder());
        Map<String, WF> statesMap = new HashMap<>();
        List<FileAndLock> fileAndLocks = new ArrayList<>();
        // Every entry is created before any lock is taken. An empty list locks nothing, passes an
        // empty map and is still counted as an operation.
        for (String url : sortedUrls) {
            FileAndLock fileAndLock = getOrCreate(url);
            fileAndLocks.add(fileAndLock);
            statesMap.put(url, fileAndLock.workspaceFile);
        }
        for (FileAndLock state : fileAndLocks) {
            state.lock.lock();
        }
        try {
            afterLockEntered(opStart, isDispatchThread);
            return consumer.apply(statesMap);
        }
        finally {
            // Each lock is released once per acquisition, so the hold count of a lock taken twice
            // returns to zero.
            for (FileAndLock state : fileAndLocks) {
                state.lock.unlock();
            }
            afterOperationCompleted(opStart, isDispatchThread);
        }
    }

    @Override
    public void clear() {
        // Later calls create a fresh workspace file and lock for a URL; callbacks already running
        // keep the objects they were handed.
        myUrl2FileStateMap.clear();
    }

    @Override
    @NonNls @NotNull
    public String printStats(@NonNls @NotNull String linePrefix) {
        // Both blocks end with a newline, so the AWT block follows the overall block directly.
        return myTimeStats.printStats(linePrefix + "Overall ") + myAWTTimeStats.printStats(linePrefix + "AWT ");
    }

    @NotNull
    private FileAndLock getOrCreate(@NotNull String url) {
        // computeIfAbsent is atomic per key, so concurrent callers for one URL share a single
        // FileAndLock.
        return myUrl2FileStateMap.computeIfAbsent(url, key -> new FileAndLock(key));
    }

    private void afterLockEntered(long opStart, boolean isDispatchThread) {
        myTimeStats.afterLockEntered(opStart);
        if (isDispatchThread) {
            myAWTTimeStats.afterLockEntered(opStart);
        }
    }

    private void afterOperationCompleted(long opStart, boolean isDispatchThread) {
        myTimeStats.afterOperationCompleted(opStart);
        if (isDispatchThread) {
            myAWTTimeStats.afterOperationCompleted(opStart);
        }
    }

    /**
     * An inner class, so its constructor can call the outer workspace's createWorkspaceFile.
     */
    private final class FileAndLock {

        @NotNull
        final WF workspaceFile;

        @NotNull
        final Lock lock;

        private FileAndLock(@NotNull String url) {
            this.workspaceFile = createWorkspaceFile(url);
            this.lock = new ReentrantLock();
        }

    }

    /**
     * All counters use atomics, so several threads can record timings without a shared lock.
     */
    private static class TimeStats {

        private final AtomicLong myTotalWaitTimeMicroSecs = new AtomicLong(0);
        private final AtomicLong myMaxWaitTimeMicroSecs = new AtomicLong(0);
        private final AtomicLong myTotalOpTimeMicroSecs = new AtomicLong(0);
        private final AtomicLong myMaxOpTimeMicroSecs = new AtomicLong(0);
        private final AtomicInteger myNumOfOps = new AtomicInteger(0);

        private int getAverageWaitTimeMicroSecs() {
            int numOfOps = myNumOfOps.get();
            long totalWaitTime = myTotalWaitTimeMicroSecs.get();
            // Integer division truncates: 2500µs over 2 operations gives 1250; with no operations
            // the result is 0.
            return numOfOps > 0 ? Long.valueOf(totalWaitTime / numOfOps).intValue() : 0;
        }

        private int getAverageOpTimeMicroSecs() {
            int numOfOps = myNumOfOps.get();
            long totalOpTime = myTotalOpTimeMicroSecs.get();
            return numOfOps > 0 ? Long.valueOf(totalOpTime / numOfOps).intValue() : 0;
        }

        private static String renderTimeValue(long valueMicroSecs) {
            // The threshold is strict: 1000 prints "1000µs", while 1999 prints "1ms" because the
            // division truncates.
            return valueMicroSecs > 1000 ? (valueMicroSecs / 1000) + "ms" : valueMicroSecs + "µs";
        }

        // operations
        final void afterLockEntered(long opStartTime) {
            long currentTime = System.nanoTime();
            // System.nanoTime differences are converted to whole microseconds, dropping the
            // remainder.
            long waitTimeMicroSecs = (currentTime - opStartTime) / 1000;
            // The operation count grows when the lock is entered, and average operation time
            // divides by this same count.
            myNumOfOps.incrementAndGet();
            myTotalWaitTimeMicroSecs.addAndGet(waitTimeMicroSecs);
            long currentMaxWaitTime = 0;
            // The compare-and-set loop retries until the stored maximum is at least this wait,
            // whether this thread or another stored it.
            while ((currentMaxWaitTime = myMaxWaitTimeMicroSecs.get()) < waitTimeMicroSecs) {
                myMaxWaitTimeMicroSecs.compareAndSet(currentMaxWaitTime, waitTimeMicroSecs);
            }
        }

        final void afterOperationCompleted(long opStartTime) {
            long currentTime = System.nanoTime();
            // Uses the same start time as the wait measurement, so operation time includes the
            // wait for the lock.
            long opTimeMicroSecs = (currentTime - opStartTime) / 1000;
            myTotalOpTimeMicroSecs.addAndGet(opTimeMicroSecs);
            long currentMaxOpTime;
            while ((currentMaxOpTime = myMaxOpTimeMicroSecs.get()) < opTimeMicroSecs) {
                myMaxOpTimeMicroSecs.compareAndSet(currentMaxOpTime, opTimeMicroSecs);
            }
        }

        // formatting
        @NonNls
        final String printStats(@NotNull @NonNls String linePrefix) {
            // Produces three lines, each starting with linePrefix and ending with a newline.
            return linePrefix + "File registry events: " + myNumOfOps.get() + "\n" +
                   linePrefix + "Wait time (avg/max): " + renderTimeValue(getAverageWaitTimeMicroSecs()) + " / " + renderTimeValue(myMaxWaitTimeMicroSecs.get()) + "\n" +
                   linePrefix + "Operation time (avg/max): " + renderTimeValue(getAverageOpTimeMicroSecs()) + " / " + renderTimeValue(myMaxOpTimeMicroSecs.get()) + "\n";
        }
    }

}
