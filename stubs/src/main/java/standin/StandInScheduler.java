// Stand-in for the real game server: a plain in-memory server for trying and testing the plug-in, not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The main thread: one loop that runs console lines (jobs) and the plug-ins' sync tasks in order of their due
 * time (a tick is 50 ms). After a job it runs the tasks pending at that point and those they schedule, before
 * the job counts as done.
 */
class StandInScheduler implements BukkitScheduler {
    private static final long TICK = 50;

    private static class Task {
        final int id;
        final long due;
        final Plugin plugin;
        final Runnable runnable;
        final CountDownLatch done;

        Task(int id, long due, Plugin plugin, Runnable runnable, CountDownLatch done) {
            this.id = id;
            this.due = due;
            this.plugin = plugin;
            this.runnable = runnable;
            this.done = done;
        }

        boolean isJob() {
            return done != null;
        }
    }

    private final List<Task> tasks = new ArrayList<Task>();
    private int nextId = 1;
    private boolean running = true;
    private Thread thread;

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, null);
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return scheduleSyncDelayedTask(plugin, task, 0L);
    }

    private synchronized int add(Plugin plugin, Runnable runnable, long delay, CountDownLatch done) {
        int id = nextId++;
        tasks.add(new Task(id, System.currentTimeMillis() + Math.max(delay, 0L) * TICK, plugin, runnable, done));
        notifyAll();
        return id;
    }

    /**
     * Runs job on the main thread and waits until it and the sync tasks it caused have run.
     */
    void runJob(Runnable job) {
        if (Thread.currentThread() == thread) {
            job.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        synchronized (this) {
            if (!running) {
                throw new IllegalStateException("the server has stopped");
            }
            add(null, job, 0L, done);
        }
        try {
            done.await();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the main thread.
     */
    void start() {
        thread = new Thread(new Runnable() {
            public void run() {
                loop();
            }
        }, "Server thread");
        thread.start();
    }

    /**
     * Ends the loop once the current job is done (called on the main thread by `stop`).
     */
    synchronized void shutdown() {
        running = false;
        notifyAll();
    }

    void join() {
        try {
            thread.join();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        while (true) {
            Task task = next(true);
            if (task == null) {
                return;
            }
            execute(task);
            if (task.isJob()) {
                Task caused = next(false);
                while (caused != null) {
                    execute(caused);
                    caused = next(false);
                }
                task.done.countDown();
            }
        }
    }

    /**
     * Takes the earliest task, waiting until it is due (jobs too when withJobs); null when the loop ends or,
     * without jobs, when no task is pending.
     */
    private synchronized Task next(boolean withJobs) {
        while (true) {
            if (!running && withJobs) {
                return null;
            }
            Task first = null;
            for (Task task : tasks) {
                if ((withJobs || !task.isJob()) && (first == null || task.due < first.due)) {
                    first = task;
                }
            }
            if (first == null && !withJobs) {
                return null;
            }
            long wait = first == null ? 0 : first.due - System.currentTimeMillis();
            if (first != null && wait <= 0) {
                tasks.remove(first);
                return first;
            }
            try {
                wait(Math.max(wait, 0L));
            }
            catch (InterruptedException e) {
                return null;
            }
        }
    }

    private void execute(Task task) {
        if (task.plugin != null && !task.plugin.isEnabled()) {
            return;
        }
        try {
            task.runnable.run();
        }
        catch (Throwable e) {
            if (task.plugin != null) {
                System.err.println("Task #" + task.id + " for " + task.plugin.getName() + " generated an exception");
            }
            e.printStackTrace();
        }
    }
}
