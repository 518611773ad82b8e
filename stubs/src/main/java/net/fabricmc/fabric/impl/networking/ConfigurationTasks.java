// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.impl.networking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ConfigurationTask;

/**
 * The configuration tasks of each server connection in the configuration phase. Tasks run one at
 * a time in the order added: a task starts (sending its packets through the connection's sender)
 * and the next one starts only when it is completed. When none is left, the connection's finish
 * action runs (the host moves the connection to play).
 */
public final class ConfigurationTasks {
    private ConfigurationTasks() {
    }

    /** One connection's task queue. */
    public static final class State {
        private final Deque<ConfigurationTask> queue = new ArrayDeque<>();
        private final List<ConfigurationTask.Type> completed = new ArrayList<>();
        private ConfigurationTask current;
        private Consumer<Packet<?>> sender;
        private Runnable onFinished;
        private boolean started;
        private boolean finished;

        public synchronized ConfigurationTask current() {
            return current;
        }

        public synchronized List<ConfigurationTask> pending() {
            return List.copyOf(queue);
        }

        public synchronized List<ConfigurationTask.Type> completed() {
            return List.copyOf(completed);
        }

        public synchronized boolean finished() {
            return finished;
        }
    }

    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    public static State state(Object connection) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(connection, c -> new State());
        }
    }

    public static void forget(Object connection) {
        STATES.remove(connection);
    }

    /** Queues a task; if the queue is already running and idle, the task starts at once. */
    public static void addTask(Object connection, ConfigurationTask task) {
        State state = state(connection);
        synchronized (state) {
            if (state.finished) {
                throw new IllegalStateException("Configuration already finished; cannot add task " + task.type());
            }
            state.queue.add(task);
        }
        advance(state);
    }

    /**
     * Starts running the queued tasks: {@code sender} receives the packets tasks send, and
     * {@code onFinished} runs once every task has completed.
     */
    public static void begin(Object connection, Consumer<Packet<?>> sender, Runnable onFinished) {
        State state = state(connection);
        synchronized (state) {
            state.sender = sender;
            state.onFinished = onFinished;
            state.started = true;
        }
        advance(state);
    }

    /** Marks the running task of that type done and starts the next. */
    public static void completeTask(Object connection, ConfigurationTask.Type type) {
        State state = state(connection);
        synchronized (state) {
            if (state.current == null || !state.current.type().equals(type)) {
                throw new IllegalStateException("Unexpected completion of configuration task " + type
                        + " (running: " + (state.current == null ? "none" : state.current.type()) + ")");
            }
            state.completed.add(type);
            state.current = null;
        }
        advance(state);
    }

    private static void advance(State state) {
        ConfigurationTask next;
        Consumer<Packet<?>> sender;
        Runnable finish = null;
        synchronized (state) {
            if (!state.started || state.current != null || state.finished) return;
            next = state.queue.poll();
            sender = state.sender;
            if (next == null) {
                state.finished = true;
                finish = state.onFinished;
            } else {
                state.current = next;
            }
        }
        if (next != null) {
            next.start(sender);
        } else if (finish != null) {
            finish.run();
        }
    }
}
