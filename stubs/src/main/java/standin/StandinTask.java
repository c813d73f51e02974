// Stand-in server implementation for tests and the start: not a real server, see README.
package standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A task of the stand-in scheduler: sync (main thread) or async (executor), one-shot or repeating. */
public class StandinTask implements BukkitTask {
    private final int id;
    private final Plugin owner;
    private final Runnable body;
    private final boolean sync;
    private final long period;
    private final long order;
    private volatile long nextRun;
    private volatile boolean cancelled;
    private volatile boolean running;

    StandinTask(int id, Plugin owner, Runnable body, boolean sync, long nextRun, long period, long order) {
        this.id = id;
        this.owner = owner;
        this.body = body;
        this.sync = sync;
        this.nextRun = nextRun;
        this.period = period;
        this.order = order;
    }

    @Override
    public int getTaskId() {
        return id;
    }

    @Override
    public Plugin getOwner() {
        return owner;
    }

    @Override
    public boolean isSync() {
        return sync;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancelling only sets the flag in this stub, unlike Bukkit, where cancel asks the scheduler
     * to cancel the task by its id.
     */
    @Override
    public void cancel() {
        cancelled = true;
    }

    Runnable body() {
        return body;
    }

    long period() {
        return period;
    }

    boolean repeating() {
        return period > 0;
    }

    long nextRun() {
        return nextRun;
    }

    void nextRun(long tick) {
        nextRun = tick;
    }

    long order() {
        return order;
    }

    boolean running() {
        return running;
    }

    void running(boolean value) {
        running = value;
    }
}
