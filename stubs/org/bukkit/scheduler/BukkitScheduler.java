package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's BukkitScheduler: runs tasks on the main thread after a number of ticks.
 * The server calls tick() twenty times a second; tests call it to let ticks pass.
 */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task once, delay ticks from now (at least one). */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // The plugin argument is ignored in this stub, unlike Bukkit, which rejects a null or
        // disabled plugin.
        return schedule(task, delay, 0);
    }

    /** Runs the task delay ticks from now and then every period ticks. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Advances one tick and runs the tasks that are due; a failing task is logged. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.nextRun > currentTick) continue;
            try {
                task.task.run();
            } catch (RuntimeException e) {
                Bukkit.getLogger().log(Level.WARNING, "A scheduled task failed", e);
            }
            if (task.period > 0) task.nextRun += task.period; else task.cancel();
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
