// Stand-in Minecraft server (scheduler, org.bukkit.scheduler): sync tasks run on the tick thread,
// async ones on a cached pool; delays and periods count ticks.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StubScheduler implements BukkitScheduler {
    private final StubServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-async");
        t.setDaemon(true);
        return t;
    });
    private final List<Task> timed = new ArrayList<>();
    private long now;
    private int ids;

    StubScheduler(StubServer server) { this.server = server; }

    private final class Task implements BukkitTask {
        final int id = ++ids;
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
        }

        public int getTaskId() { return id; }
        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }

        void fire() {
            if (!async) call();
            else if (!pool.isShutdown()) pool.execute(this::call);
        }

        void call() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable t) {
                server.print("[WARNING] Task #" + id + " for " + plugin.getName() + " generated an exception: " + t);
                t.printStackTrace();
            }
        }
    }

    /** delay < 1 means the next tick; period < 0 means once, 0 means every tick. */
    private synchronized Task add(Plugin p, Runnable r, boolean async, long delay, long period) {
        Task t = new Task(p, r, async, period < 0 ? -1 : Math.max(period, 1));
        t.next = now + Math.max(delay, 1);
        timed.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, false, 0, -1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, period); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, period); }

    public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) {
        Task t;
        synchronized (this) {
            t = new Task(p, r, true, -1);
        }
        t.fire();
        return t;
    }

    /** Advances one tick: runs due sync tasks here and hands due async ones to the pool. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            now++;
            for (Iterator<Task> it = timed.iterator(); it.hasNext(); ) {
                Task t = it.next();
                // Tasks of a disabled plug-in are only dropped here, at the next tick, and their
                // isCancelled() stays false; Bukkit cancels a plug-in's tasks when it is disabled,
                // so there isCancelled() turns true.
                if (t.cancelled || !t.plugin.isEnabled()) it.remove();
                else if (t.next <= now) {
                    due.add(t);
                    if (t.period < 0) it.remove();
                    else t.next = now + t.period;
                }
            }
        }
        for (Task t : due) t.fire();
    }

    void shutdown() { pool.shutdown(); }
}
