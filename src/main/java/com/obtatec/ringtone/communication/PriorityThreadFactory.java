/*
 * Creates pool threads named after the pool and numbered in creation order, so a factory named
 * "req" yields req-0, req-1 and so on. Each CancelableThread applies its Android priority on
 * itself and then runs its task. It also pairs interrupt() with a flag that tasks can poll.
 */
package com.obtatec.ringtone.communication;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the pool's threads: named after the pool and run at the given android.os.Process
 * thread priority.
 */
public class PriorityThreadFactory implements ThreadFactory {
    private final String mName;
    private final int mPriority;
    /**
     * Atomic, so concurrent newThread calls never hand out the same number.
     */
    private final AtomicInteger mNumber = new AtomicInteger();

    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new CancelableThread(r, mName + "-" + mNumber.getAndIncrement(), mPriority);
    }

    public static class CancelableThread extends Thread {
        private final int mPriority;
        private volatile boolean mCancelled;

        CancelableThread(Runnable r, String name, int priority) {
            super(r, name);
            mPriority = priority;
        }

        @Override
        public void run() {
            // Set here, on the new thread, because Process.setThreadPriority changes the calling
            // thread; calling it in the constructor would change the thread that creates this one.
            Process.setThreadPriority(mPriority);
            super.run();
        }

        /**
         * The flag is set before the interrupt, so a task woken by the interrupt already sees it.
         * Unlike the interrupt status, which blocking calls clear, the flag stays set.
         */
        public void cancelThread() {
            mCancelled = true;
            interrupt();
        }

        public boolean isThreadCancelled() {
            return mCancelled;
        }
    }
}
