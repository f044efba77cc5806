package com.sun.cacao.cached.impl.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks on a fixed number of daemon worker threads, in order of arrival. A task that throws
 * is logged and does not stop the pool.
 */
public class TaskPool {
    private static Logger logger = Logger.getLogger(TaskPool.class.getPackage().getName());

    private ExecutorService executor = null;

    /**
     * @param threads the number of worker threads
     */
    public TaskPool(int threads) {
        this.executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                // Daemon threads, so a program that uses the pool can end.
                Thread thread = new Thread(runnable, "TaskPool worker");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Queues the task; one of the worker threads calls its execute method soon.
     * 
     * @param task the task to run
     */
    public void addTask(final Task task) {
        this.executor.execute(new Runnable() {
            public void run() {
                try {
                    task.execute();
                } catch (RuntimeException exception) {
                    logger.log(Level.WARNING, "task " + task + " failed", exception);
                }
            }
        });
    }
}
