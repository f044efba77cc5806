package com.sun.cacao.cached.impl.server;

import java.util.TimerTask;

/**
 * The TimerTask that puts a Task on the Timer: when the Timer fires it, it hands the task to the
 * TaskPool, so the Timer's own thread never runs the task.
 */
public class ScheduledTask extends TimerTask {
    private Task task = null;
    private TaskPool taskPool = null;

    public ScheduledTask(Task task, TaskPool taskPool) {
        this.task = task;
        this.taskPool = taskPool;
    }

    public void run() {
        this.taskPool.addTask(this.task);
    }
}
