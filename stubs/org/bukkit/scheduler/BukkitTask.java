package org.bukkit.scheduler;

/** Stand-in for Bukkit's BukkitTask: a scheduled task, which may be cancelled. */
public class BukkitTask {

    final Runnable task;
    /** Ticks between runs; zero for a task that runs once. */
    final long period;
    long nextRun;
    boolean cancelled;

    BukkitTask(Runnable task, long nextRun, long period) {
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    /** Stops the task; a task that is cancelled never runs again. */
    public void cancel() {
        cancelled = true;
    }
}
