package com.obtatec.ringtone.communication;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * 功 能：通过线程池管理线程，实现异步处理结构,
 */
class ThreadPool {
	@SuppressWarnings("unused")
	private static final String TAG = "Online_ThreadPool";
	/**
	 * mTaskQueue is unbounded, so the executor runs at most CORE_POOL_SIZE threads; the queue
	 * absorbs extra load rather than MAX_POOL_SIZE.
	 */
	private static final int CORE_POOL_SIZE = 4;
	private static final int MAX_POOL_SIZE = 8;
	private static final int KEEP_ALIVE_TIME = 10;
	/**
	 * The OnlineManager constructor overwrites this for the whole process.
	 */
	public static int PRIO_POLICY = Constant.FIFO;

	private ExecutorService mExecutor; 
	/**
	 * Workers are ordered through Worker.compareTo, that is by job commit time under PRIO_POLICY.
	 */
	PriorityBlockingQueue<Runnable> mTaskQueue = new PriorityBlockingQueue<Runnable>();
	/**
	 * Maps int task ids, and UUID strings for test tasks, to their Future; the raw type holds
	 * both.
	 */
	private HashMap mTaskList = new HashMap();
	private final AtomicInteger mNumber = new AtomicInteger();
	private static ThreadPool mPool = null;

	private ThreadPool() {
		mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, mTaskQueue,
				new PriorityThreadFactory("Gionee_Online", 1));
	}

	/**
	 * Created lazily; the method is synchronized so two threads cannot build two pools.
	 */
	public synchronized static ThreadPool getInstance() {
		if (mPool == null) {
			mPool = new ThreadPool();
		}
		return mPool;
	}

	synchronized HashMap getTaskList() {
		return mTaskList;
	}

	/**
	 * Starts at 0 and rises by one per call; atomic, so ids stay unique across threads.
	 */
	int getTaskid() {
		return mNumber.getAndIncrement();
	}

	public Future submit(Job job) {
		Worker w = new Worker(job);
		mExecutor.execute(w);
		return w;
	}

	public interface Job {
		/**
         * Executes the job.
         */
        public void runTask();
        
        public void cancelTask();
        
        public int getProgress();

        /**
         * Compares the priority of this job with the other job. Less jobs are
         * inserted before the more jobs in the priority queue.
         */
        public int compareTo(Job another);


	}

	private class Worker implements Runnable, Future, Comparable<Worker> {

		private volatile Thread mExecThread = null;
		private static final String TAG = "Online_Worker";
		private Job mJob;

		public Worker(Job job) {
			this.mJob = job;
		}

		/**
		 * A non-null mExecThread marks the job as running, which decides how cancel acts. A
		 * Throwable from the job is logged and not rethrown.
		 */
		public void run() {
			try {
				mExecThread = Thread.currentThread();
				mJob.runTask();
			} catch (Throwable ex) {
				Log.w(TAG, "Exception in running a job", ex);
			} finally {
				if (mExecThread instanceof PriorityThreadFactory.CancelableThread) {
					((PriorityThreadFactory.CancelableThread) mExecThread).isThreadCancelled();
				}
				mExecThread = null;
			}
		}

		/**
		 * A task still in the queue is taken off it and never runs, and no message is sent for
		 * it. A task that a worker has taken, running or about to run, gets its job's cancelTask.
		 */
		@Override
		public synchronized void cancel(){
			if (mExecThread == null && mTaskQueue.remove(this)) {
				if (mExecThread != null) {
					((PriorityThreadFactory.CancelableThread) mExecThread).cancelThread();
				}
			} else {
				mJob.cancelTask();
			}
		}
		@Override
		public synchronized int getProgress() {
			return mJob.getProgress();
		}
		@Override
		public int compareTo(Worker another) {
			return this.mJob.compareTo(another.mJob);
		}
	}
}
