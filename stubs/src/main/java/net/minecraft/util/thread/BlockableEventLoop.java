// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.util.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * A queue of tasks run on one owning thread. Work handed in from another thread waits until the
 * owner drains the queue (runAllTasks); work from the owner runs at once.
 */
public class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private volatile Thread runningThread = Thread.currentThread();

    protected BlockableEventLoop(String name) { this.name = name; }

    public String name() { return name; }

    protected Thread getRunningThread() { return runningThread; }

    /** Makes the calling thread the owner. */
    public void setRunningThread(Thread thread) { this.runningThread = thread; }

    public boolean isSameThread() { return Thread.currentThread() == getRunningThread(); }

    /** Runs now on the owner thread, otherwise queues. */
    @Override public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pending.add(task);
    }

    /** Always queues, even from the owner thread. */
    public void tell(Runnable task) { pending.add(task); }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    public int getPendingTasksCount() { return pending.size(); }

    public boolean pollTask() {
        Runnable task = pending.poll();
        if (task == null) return false;
        task.run();
        return true;
    }

    /** Runs everything queued so far (and anything those tasks queue). */
    public void runAllTasks() {
        while (pollTask()) {
            // keep draining
        }
    }
}
