package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit API's BukkitScheduler: delayed tasks run when the server's tick count
 * reaches them.
 */
public class BukkitScheduler {
    private record Task(long due, Runnable runnable) { }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private int lastId;

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + delay, task));
        return ++lastId;
    }

    /**
     * Advances the server by the given ticks, running each task that falls due, earliest first.
     */
    public void runTicks(long ticks) {
        long end = tick + ticks;
        Task next;
        while ((next = tasks.stream().filter(t -> t.due() <= end).min(Comparator.comparingLong(Task::due)).orElse(null)) != null) {
            tasks.remove(next);
            tick = next.due();
            next.runnable().run();
        }
        tick = end;
    }
}
