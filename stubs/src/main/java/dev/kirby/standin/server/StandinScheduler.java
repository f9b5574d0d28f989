// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.server;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks run on the server's ticks; any thread may schedule (the queue is thread-safe). */
final class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final ConcurrentLinkedQueue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final AtomicInteger ids = new AtomicInteger();

    StandinScheduler(StandinServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long due, long period) { this.plugin = plugin; this.body = body; this.due = due; this.period = period; }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; tasks.remove(this); }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, 0); }
    /**
     * A negative period still repeats every tick here, while Bukkit runs such a timer only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    private BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        if (plugin == null || body == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, server.getCurrentTick() + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Runs the tasks due at this tick, in the order they were scheduled. */
    void runDue(long tick) {
        for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (task.cancelled) { it.remove(); continue; }
            if (task.due > tick) continue;
            if (task.period > 0) task.due = tick + task.period; else it.remove();
            try { task.body.run(); }
            catch (Throwable error) { task.plugin.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", error); }
        }
    }

    void cancelTasks(Plugin plugin) {
        for (Task task : tasks) if (task.plugin == plugin) task.cancel();
    }
}
