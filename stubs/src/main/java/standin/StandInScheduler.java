// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The scheduler: one "Server thread" for sync tasks, a cached pool for async ones, a timer thread for async delays.
 * A tick is 50 ms. After shutdown() new tasks are ignored.
 */
public final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_MS = 50;

    private final StandInServer server;
    private final ScheduledExecutorService main;
    private final ScheduledExecutorService timer;
    private final ExecutorService async;
    private final AtomicInteger busy = new AtomicInteger();
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private volatile Thread mainThread;
    private volatile boolean shutDown;

    StandInScheduler(StandInServer server) {
        this.server = server;
        this.main = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            mainThread = t;
            return t;
        });
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Scheduler timer");
            t.setDaemon(true);
            return t;
        });
        this.async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Scheduler Thread - " + asyncThreads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** A scheduled task; the host may cancel it. */
    public final class Task implements BukkitTask {
        private final Plugin plugin;
        private volatile Future<?> future;
        private volatile boolean cancelled;
        private volatile boolean counted;

        private Task(Plugin plugin) {
            this.plugin = plugin;
        }

        public void cancel() {
            cancelled = true;
            Future<?> f = future;
            if (f != null && f.cancel(false) && counted) {
                busy.decrementAndGet();
            }
            tasks.remove(this);
        }
    }

    private Runnable wrap(Task task, Runnable body, boolean counted, boolean repeating) {
        return () -> {
            if (!counted) {
                busy.incrementAndGet();
            }
            try {
                if (!task.cancelled) {
                    body.run();
                }
            } catch (Throwable t) {
                server.out("Task from " + server.getPluginManager().nameOf(task.plugin) + " generated an exception\n" + StandInServer.stackTrace(t));
            } finally {
                busy.decrementAndGet();
                if (!repeating) {
                    tasks.remove(task);
                }
            }
        };
    }

    private static long ms(long ticks) {
        return Math.max(0, ticks) * TICK_MS;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable body) {
        return submitNow(plugin, body, main);
    }

    /** Runs the body as soon as the executor can, counted as busy until it is done. */
    private synchronized BukkitTask submitNow(Plugin plugin, Runnable body, ExecutorService executor) {
        Task task = new Task(plugin);
        if (shutDown) {
            return task;
        }
        tasks.add(task);
        busy.incrementAndGet();
        task.counted = true;
        task.future = executor.submit(wrap(task, body, true, false));
        return task;
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable body, long delay) {
        Task task = new Task(plugin);
        if (shutDown) {
            return task;
        }
        tasks.add(task);
        task.future = main.schedule(wrap(task, body, false, false), ms(delay), TimeUnit.MILLISECONDS);
        return task;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        return submitNow(plugin, body, async);
    }

    @Override
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin);
        if (shutDown) {
            return task;
        }
        tasks.add(task);
        Runnable run = wrap(task, body, false, true);
        task.future = timer.scheduleAtFixedRate(() -> {
            if (!shutDown && !task.cancelled) {
                async.execute(run);
            }
        }, ms(delay), Math.max(1, period) * TICK_MS, TimeUnit.MILLISECONDS);
        return task;
    }

    /** Cancels every task of a plug-in (done when it is disabled). */
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Waits until every sync task already queued (and due) has run. No-op on the Server thread or after shutdown. */
    public void flushMainThread() {
        if (isMainThread() || shutDown) {
            return;
        }
        try {
            main.submit(() -> { }).get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException | java.util.concurrent.RejectedExecutionException e) {
            throw new IllegalStateException("Server thread did not drain", e);
        }
    }

    /**
     * Waits until no task is queued or running (sync or async; timers and not-yet-due delayed tasks do not count),
     * up to timeoutMillis. Returns whether it became idle.
     */
    public boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (busy.get() == 0) {
                flushMainThread();
                if (busy.get() == 0) {
                    return true;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return busy.get() == 0;
    }

    /** Stops the scheduler: pending and repeating tasks are dropped, running ones get up to 5 s to finish. */
    public void shutdown() {
        synchronized (this) {
            if (shutDown) {
                return;
            }
            shutDown = true;
        }
        for (Task task : tasks) {
            task.cancel();
        }
        timer.shutdownNow();
        main.shutdown();
        async.shutdown();
        try {
            if (!main.awaitTermination(5, TimeUnit.SECONDS)) {
                main.shutdownNow();
            }
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) {
                async.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
