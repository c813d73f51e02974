// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tick-driven scheduler: sync tasks run on the main thread inside {@link #tick()}, async tasks on
 * a cached thread pool. Tasks may be scheduled from any thread; a task with delay d scheduled
 * during tick T runs in tick T + max(1, d).
 */
public class StandinScheduler implements BukkitScheduler {
    private final Logger logger;
    private final Map<Integer, StandinTask> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final AtomicLong order = new AtomicLong();
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Standin Async Task");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    StandinScheduler(Logger logger) {
        this.logger = logger;
    }

    private StandinTask schedule(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        StandinTask t = create(plugin, task, sync, delay, period);
        tasks.put(t.getTaskId(), t);
        return t;
    }

    private StandinTask create(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException when a disabled plug-in schedules a task, but
        // this stub accepts such tasks and runs them.
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        int id = ids.getAndIncrement();
        long first = currentTick + Math.max(1L, delay);
        return new StandinTask(id, plugin, task, sync, first, period, order.getAndIncrement());
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0L, -1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A zero or negative period becomes 1 here, so the task repeats every tick. Bukkit raises
        // only 0 to 1 and turns any period below zero into a one-shot task.
        return schedule(plugin, task, true, delay, Math.max(1L, period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1L, period));
    }

    @Override
    public void cancelTask(int taskId) {
        StandinTask t = tasks.remove(taskId);
        if (t != null) {
            t.cancel();
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (StandinTask t : new ArrayList<>(tasks.values())) {
            if (t.getOwner() == plugin) {
                cancelTask(t.getTaskId());
            }
        }
    }

    private void cancelAll() {
        for (StandinTask t : new ArrayList<>(tasks.values())) {
            cancelTask(t.getTaskId());
        }
    }

    /** Stops the async pool, waiting briefly for running tasks. */
    void shutdown() {
        cancelAll();
        async.shutdown();
        try {
            async.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }

    /** True when no async task is running and no one-shot task is waiting. */
    public boolean idle() {
        if (asyncRunning.get() > 0) {
            return false;
        }
        for (StandinTask t : tasks.values()) {
            if (!t.isCancelled() && !t.repeating()) {
                return false;
            }
        }
        return true;
    }

    /** Runs one tick on the calling thread: due sync tasks in order, due async timers on the pool. */
    void tick() {
        currentTick++;
        long now = currentTick;
        List<StandinTask> due = new ArrayList<>();
        for (StandinTask t : tasks.values()) {
            if (t.nextRun() <= now) {
                due.add(t);
            }
        }
        due.sort(Comparator.comparingLong((StandinTask t) -> t.nextRun()).thenComparingLong(t -> t.order()));
        for (StandinTask t : due) {
            if (t.isCancelled()) {
                tasks.remove(t.getTaskId());
                continue;
            }
            if (t.repeating()) {
                t.nextRun(now + t.period());
            } else {
                tasks.remove(t.getTaskId());
            }
            if (t.isSync()) {
                runSafely(t);
            } else if (!t.running()) {
                startAsync(t);
            }
            if (t.isCancelled()) {
                tasks.remove(t.getTaskId());
            }
        }
    }

    private void startAsync(StandinTask t) {
        t.running(true);
        asyncRunning.incrementAndGet();
        try {
            async.execute(() -> {
                try {
                    runSafely(t);
                } finally {
                    t.running(false);
                    asyncRunning.decrementAndGet();
                    if (!t.repeating()) {
                        tasks.remove(t.getTaskId());
                    }
                }
            });
        } catch (RuntimeException e) {
            t.running(false);
            asyncRunning.decrementAndGet();
            tasks.remove(t.getTaskId());
        }
    }

    private void runSafely(StandinTask t) {
        try {
            t.body().run();
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Task #" + t.getTaskId() + " for " + t.getOwner().getName()
                    + " generated an exception", e);
        }
    }
}
