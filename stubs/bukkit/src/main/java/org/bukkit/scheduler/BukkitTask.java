// Stand-in for the Bukkit API (not the real Bukkit): a scheduled task that can be cancelled.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public class BukkitTask {

    final Runnable task;
    final long period;
    volatile long dueTick;
    volatile boolean cancelled;
    volatile Future<?> future;

    BukkitTask(Runnable task, long dueTick, long period) {
        this.task = task;
        this.dueTick = dueTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
    }
}
