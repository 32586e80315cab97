// Stand-in for the Bukkit API (not the real Bukkit): a main thread at 20 ticks a second runs the sync
// tasks; a thread pool runs the async ones, with ticks of 50 ms.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static final long TICK_MS = 50;

    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "Server thread"));
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4, r -> thread(r, "Async task"));
    private final List<BukkitTask> syncTasks = new CopyOnWriteArrayList<BukkitTask>();
    private final AtomicLong currentTick = new AtomicLong();

    public BukkitScheduler() {
        mainThread.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private static Thread thread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /** One server tick: runs every sync task that is due, then keeps the repeating ones. */
    private void tick() {
        long tick = currentTick.incrementAndGet();
        for (BukkitTask task : syncTasks) {
            if (task.cancelled || task.dueTick > tick) {
                continue;
            }
            if (task.period > 0) {
                task.dueTick = tick + task.period;
            } else {
                syncTasks.remove(task);
            }
            run(task.task);
        }
        syncTasks.removeIf(task -> task.cancelled);
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Server.print("[SEVERE] Task failed: " + t);
        }
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        // The plugin argument is ignored, so no task of a disabled plugin is refused, unlike
        // Bukkit, which throws.
        BukkitTask scheduled = new BukkitTask(task, currentTick.get() + Math.max(1L, delay), 0L);
        syncTasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(task, 0L, 0L);
        scheduled.future = asyncPool.submit(() -> run(task));
        return scheduled;
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, 0L, period);
        // Timed by the pool's clock in 50 ms steps, not by server ticks as in Bukkit, so a slow
        // main thread does not delay these runs.
        scheduled.future = asyncPool.scheduleAtFixedRate(() -> run(task), delay * TICK_MS, Math.max(1L, period) * TICK_MS, TimeUnit.MILLISECONDS);
        return scheduled;
    }

    /** Runs the task on the main thread and waits for it (the host's own calls). */
    public void callOnMainThread(Runnable task) throws Exception {
        mainThread.submit(task).get();
    }

    public void shutdown() {
        mainThread.shutdownNow();
        asyncPool.shutdownNow();
    }
}
