// Part of the stand-in Paper server: main-thread tasks run on the console thread, async tasks on a
// pool, repeating tasks on a timer (50 ms a tick). drain() waits for every one-shot task.
package standin;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final Logger logger;
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(daemon());
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(daemon());

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    private static final BukkitTask TASK = new BukkitTask() {
    };

    /**
     * Every call gives back the same shared task object, unlike Bukkit, which gives each scheduled
     * task its own, so that it can be cancelled.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        pending.incrementAndGet();
        // The task waits until drain runs it on the console thread, not on the next server tick as
        // in Bukkit.
        mainQueue.add(() -> runOnce(plugin, runnable));
        return TASK;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        pending.incrementAndGet();
        async.execute(() -> runOnce(plugin, runnable));
        return TASK;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable runnable, long delay, long period) {
        timers.scheduleAtFixedRate(() -> async.execute(() -> run(plugin, runnable)), delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return TASK;
    }

    private void runOnce(Plugin plugin, Runnable runnable) {
        try {
            run(plugin, runnable);
        } finally {
            pending.decrementAndGet();
        }
    }

    private void run(Plugin plugin, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task", e);
        }
    }

    /** Runs main-thread tasks until no one-shot task is left, including those started meanwhile. */
    void drain() throws InterruptedException {
        while (pending.get() > 0) {
            Runnable next = mainQueue.poll(5, TimeUnit.MILLISECONDS);
            if (next != null) next.run();
        }
    }

    void shutdown() {
        timers.shutdownNow();
        async.shutdown();
    }

    private static ThreadFactory daemon() {
        return runnable -> {
            Thread thread = new Thread(runnable, "Scheduler");
            thread.setDaemon(true);
            return thread;
        };
    }
}
