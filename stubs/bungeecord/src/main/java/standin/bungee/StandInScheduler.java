// Stand-in for a BungeeCord proxy (not the real one): the task scheduler, on a thread pool.
package standin.bungee;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Runs every plugin's tasks on one shared pool of four daemon threads, whereas BungeeCord runs
 * them on each plugin's own executor; a failing task is printed rather than logged, shutdown
 * interrupts tasks still running, and unsafe throws instead of returning an object.
 */
public class StandInScheduler implements TaskScheduler {

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "Proxy task");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<Integer, Task>();
    private final AtomicInteger lastId = new AtomicInteger();

    private final class Task implements ScheduledTask {
        final int id = lastId.incrementAndGet();
        final Plugin owner;
        final Runnable task;
        volatile Future<?> future;

        Task(Plugin owner, Runnable task) {
            this.owner = owner;
            this.task = task;
        }

        void run() {
            try {
                task.run();
            } catch (Throwable t) {
                StandInProxy.print("[SEVERE] Task of " + owner.getDescription().getName() + " failed: " + t);
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            StandInScheduler.this.cancel(this);
        }
    }

    private Task add(Plugin owner, Runnable runnable) {
        Task task = new Task(owner, runnable);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public void cancel(int id) {
        Task task = tasks.remove(id);
        if (task != null && task.future != null) {
            task.future.cancel(false);
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int cancelled = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                cancel(task.id);
                cancelled++;
            }
        }
        return cancelled;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable runnable) {
        return schedule(owner, runnable, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, TimeUnit unit) {
        Task task = add(owner, runnable);
        task.future = pool.schedule(() -> {
            tasks.remove(task.id);
            task.run();
        }, delay, unit);
        return task;
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable runnable, long delay, long period, TimeUnit unit) {
        Task task = add(owner, runnable);
        task.future = pool.scheduleAtFixedRate(task::run, delay, period, unit);
        return task;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("not in the stand-in");
    }

    public void shutdown() {
        pool.shutdownNow();
    }
}
