package com.briribex.kmpdfreader.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * job runs
 */
public class KMWorker {
    private static final String LOG_TAG = "KMWorker";

    public KMWorker() {
        // The handler is bound to the main looper, so onPostExecute runs on the UI thread
        // whichever thread created the worker.
        handler = new Handler(Looper.getMainLooper());
        jobs = new ConcurrentLinkedQueue<>();
    }

    /**
     * Add a do something to the thread pool. Please note that it is an asynchronous operation
     *
     * @param job Job to perform
     */
    public void equeue(Job job) {
        if (job == null) {
            return;
        }

        // The completion callback starts the next job, so jobs run one at a time in enqueue order,
        // even though the thread pool is shared.
        KMRunnable kmRunnable = new KMRunnable(job, handler, () -> {
            scheduleNext();
        });
        // The wrapper is kept on the job so clear() can remove it from the pending queue.
        job.runnable = kmRunnable;
        jobs.offer(kmRunnable);

        // The chain is started only when nothing is active. Otherwise the finishing job's callback
        // picks up the new one.
        synchronized (this) {
            if (mActive == null) {
                scheduleNext();
            }
        }
    }

    /**
     * Start the next operation, this is a single-threaded consumer - producer model
     */
    private synchronized void scheduleNext() {
        // mActive becomes null when the queue is empty, which lets the next equeue restart the
        // chain.
        mActive = jobs.poll();
        if (mActive != null) {
            THREAD_POOL_EXECUTOR.execute(mActive);
        }
    }

    /**
     * Clean up a task
     *
     * @param job Job to be cleared
     */
    public void clear(Job job) {
        if (job == null) {
            return;
        }

        // A running doInBackground is not interrupted. The flag only stops its onPostExecute from
        // being posted.
        job.cancel.set(true);

        if (job.runnable != null) {
            jobs.remove(job.runnable);
        }
    }

    /**
     * Clean up Currently pending tasks.
     */
    public void clearAll() {
        // Only pending jobs are dropped. A running job finishes and still posts its result,
        // because its cancel flag is not set.
        jobs.clear();
    }

    /**
     * Inner Runnable, this Runnable encapsulates an outer Job
     */
    public static class KMRunnable implements Runnable {
        /**
         * Outer job
         */
        private Job job;
        /**
         * Main thread handler
         */
        private Handler handler;
        /**
         * After the task ends, the next task starts automatically.
         */
        private Runnable runnable;

        public KMRunnable(Job job, Handler handler, Runnable runnable) {
            this.job = job;
            this.handler = handler;
            this.runnable = runnable;
            // onPreExecute runs here, on the thread calling equeue, before queuing. It runs even
            // if the job is cleared before it starts.
            job.onPreExecute();
        }

        @Override
        public void run() {
            try {
                Object result = job.doInBackground();

                // Cancel is checked after the work is done, so a job cleared mid-run still does
                // its work but posts nothing.
                if (!job.cancel.get()) {
                    // will run onPostExecute on the main thread
                    handler.post(() -> job.onPostExecute(result));
                }
            } finally {
                // This runs in finally, so an exception from doInBackground still moves the queue
                // on to the next job.
                runnable.run();
            }
        }
    }

    /**
     * Task model class, inherit from this class, rewrite onPreExecute, doInBackground, onPostExecute
     * Finish the function and hand over the task to the thread pool for processing
     */
    public static abstract class Job<Result> {
        private volatile KMRunnable runnable;
        private AtomicBoolean cancel = new AtomicBoolean();

        public void onPreExecute() {

        }

        public abstract Result doInBackground();

        public void onPostExecute(Result result) {

        }
    }

    private static final int CORE_POOL_SIZE = 1;
    /**
     * The SynchronousQueue holds nothing, so each execute needs an idle thread or a new one, up to
     * 20. Past that, the rejection handler hands the task to the backup pool.
     */
    private static final int MAXIMUM_POOL_SIZE = 20;
    private static final int KEEP_ALIVE_SECONDS = 3;
    private static final int BACKUP_POOL_SIZE = 5;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "KMWorker #" + mCount.getAndIncrement());
        }
    };

    private static ThreadPoolExecutor sBackupExecutor;
    private static LinkedBlockingQueue<Runnable> sBackupExecutorQueue;

    private static final RejectedExecutionHandler sRunOnSerialPolicy =
            new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    Log.w(LOG_TAG, "Exceeded ThreadPoolExecutor pool size");

                    // As a last ditch fallback, run it on an executor with an unbounded queue.
                    synchronized (this) {
                        if (sBackupExecutor == null) {
                            sBackupExecutorQueue = new LinkedBlockingQueue<Runnable>();
                            sBackupExecutor = new ThreadPoolExecutor(
                                    BACKUP_POOL_SIZE, BACKUP_POOL_SIZE, KEEP_ALIVE_SECONDS,
                                    TimeUnit.SECONDS, sBackupExecutorQueue, sThreadFactory);
                            // Backup threads, core ones included, exit after 3 seconds idle.
                            sBackupExecutor.allowCoreThreadTimeOut(true);
                        }
                    }

                    // sBackupExecutor is created once and never reset, so calls after the first
                    // skip creation.
                    sBackupExecutor.execute(r);
                }
            };

    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), sThreadFactory);
        threadPoolExecutor.setRejectedExecutionHandler(sRunOnSerialPolicy);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }

    /**
     * Main Thread Handler
     */
    private Handler handler;
    /**
     * jobs to be executed
     */
    private ConcurrentLinkedQueue<KMRunnable> jobs;
    /**
     * job that is currently running
     */
    private Runnable mActive;
}
