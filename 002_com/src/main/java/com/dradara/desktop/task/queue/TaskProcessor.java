/*
 * Runs queued tasks one at a time: a worker thread polls the head entry every 10 ms under lock and
 * calls processTask only when the task's session id has changed. processTask starts a READY task
 * on its own thread and publishes progress to JavaFX properties; a false result moves the task
 * from the queue to a bounded recent list. The worker clears itself and exits once the queue is
 * empty, and the next addTask or addTasks starts another.
 */
package com.dradara.desktop.task.queue;

import com.dradara.desktop.DradaraApp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.cydebex.text.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessor implements Iterable<Task> {

    protected final static Logger LOG = LoggerFactory.getLogger(TaskProcessor.class);

    private static final int SLEEP_INTERVAL_MS = 10;
    /**
     * Only WORK publications are throttled: after an update at 1000 ms, a WORK task seen at 1200
     * ms is skipped and one seen at 1340 ms is published.
     */
    private static final int PROGRESS_THROTTLE_MS = 333;

    /**
     * Public monitor guarding queue, recent and current, so outside code can synchronize on the
     * same object.
     */
    public final transient Object lock = new Object();

    public ReadOnlyStringProperty textProperty() {
        return text;
    }

    public ReadOnlyBooleanProperty workedProperty() {
        return worked;
    }

    public ReadOnlyIntegerProperty progressCurrentProperty() {
        return progressCurrent;
    }

    public ReadOnlyIntegerProperty progressTotalProperty() {
        return progressTotal;
    }

    public ReadOnlyDoubleProperty progressProperty() {
        return progress;
    }

    /**
     * Set only inside Platform.runLater, so bound UI observes changes on the JavaFX application
     * thread.
     */
    private final StringProperty text = new SimpleStringProperty();
    private final BooleanProperty worked = new SimpleBooleanProperty();
    private final IntegerProperty progressCurrent = new SimpleIntegerProperty();
    private final IntegerProperty progressTotal = new SimpleIntegerProperty();
    private final DoubleProperty progress = new SimpleDoubleProperty();

    /**
     * Pending tasks in arrival order; only the first entry is processed, so each task waits until
     * those ahead of it leave the queue.
     */
    private final LinkedList<QueueEntry> queue = new LinkedList<>();
    /**
     * Small bounded buffer of most-recent finished/cancelled tasks.
     * Guarded by {@link #lock}. Tasks currently in flight or still in the queue
     * do not appear in this list.
     */
    private static final int RECENT_LIMIT = 20;
    private final Deque<Task> recent = new ArrayDeque<>(RECENT_LIMIT);

    /**
     * Null while no worker runs; startWorker creates none while it is set, and the worker resets
     * it on finding the queue empty.
     */
    private Thread worker;
    /**
     * Starts at construction time, so WORK publications in the first 333 ms are throttled too.
     */
    private long lastUpdate = System.currentTimeMillis();
    private final ArrayList<TaskListener> listeners = new ArrayList<>();

    /**
     * Set by stop or an interrupted sleep; the worker loop ends after the pass in which it is set.
     */
    private boolean interrupted = false;
    private Task current;

    private ArrayList<TaskListener> getListeners() {
        return this.listeners;
    }

    private void addListener(TaskListener listener) {
        synchronized (this.listeners) {
            for (var _listener : listeners) {
                if (_listener == listener) return;
            }
            listeners.add(listener);
        }
    }

    private void removeListener(TaskListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void publishProgress(Task task, Task.Status status) {
        // Non-WORK statuses always pass, so a finished task reaching this method always publishes
        // its final values.
        if (status.isWorking() && System.currentTimeMillis() - lastUpdate < PROGRESS_THROTTLE_MS) return;

        lastUpdate = System.currentTimeMillis();
        var title = TextUtils.isEmpty(task.getTitle()) ? "" : task.getTitle();
        double progressCurrent = task.getProgressCurrent();
        double progressTotal = task.getProgressTotal();
        // Current 30 of total 120 gives 0.25; a total of 0 gives 0 instead of dividing by zero.
        double progress = progressTotal > 0 ? (progressCurrent / progressTotal) : 0;

        lastUpdate = System.currentTimeMillis();
        Platform.runLater(() -> {
            synchronized (listeners) {
                text.set(title);
                this.progressCurrent.set((int) progressCurrent);
                this.progressTotal.set((int) progressTotal);
                this.progress.set(progress);

                for (var listener : listeners) {
                }
            }
        });
    }

    /**
     * Returns false only for a finished task, which makes the caller drop its entry; subclasses
     * override this to filter tasks before delegating.
     */
    protected boolean processTask(Task task) {
        var status = task.getStatus();
        if (status.isReady()) {
            LOG.info("Processor {} task run {}", this, task);
            publishProgress(task, status);
            // Task.run sets WORK first, bumping the state version inside the session id, so a
            // later pass sees the task again.
            new Thread(task).start();
        } else if (status.isFinished()) {
            publishProgress(task, status);
            return false;
        } else {
            publishProgress(task, status);
        }
        return true;
    }

    /**
     * Same polling as the worker, but returns once the queue is empty without touching worker or
     * worked.
     */
    private void processQueue() {
        do {
            Task task = null;
            synchronized (lock) {
                if (queue.isEmpty()) {
                    return;
                }
                var entry = queue.getFirst();
                task = entry.task;
                if (entry.lastSessionId != task.getSessionId()) {
                    entry.lastSessionId = task.getSessionId();
                    current = task;
                    if (!processTask(task)) {
                        current = null;

                        queue.remove(entry);
                        addRecent(task);

                        LOG.info("Processor {} task complete {}", this, task);
                    }
                }
            }
            try {
                Thread.sleep(SLEEP_INTERVAL_MS);
            } catch (InterruptedException e) {
                interrupted = true;
                break;
            }
        } while (!interrupted && !DradaraApp.isShuttingDown());
    }

    /**
     * Caller holds lock; once 20 tasks are kept, adding a 21st evicts the oldest.
     */
    private void addRecent(Task task) {
        recent.addFirst(task);
        while (recent.size() > RECENT_LIMIT) {
            recent.removeLast();
        }
    }

    /**
     * @return snapshot of recently finished tasks (most recent first). Empty
     * list when nothing has finished yet.
     */
    public List<Task> getRecent() {
        synchronized (lock) {
            // An empty result is a shared immutable list; otherwise callers get a copy they may
            // change without affecting recent.
            if (recent.isEmpty()) return Collections.emptyList();
            return new ArrayList<>(recent);
        }
    }

    /** Forget all recently finished tasks. */
    public final void clearRecent() {
        synchronized (lock) {
            recent.clear();
        }
    }

    /** @return {@code true} if some queued task is of {@code type}. */
    public final boolean hasQueuedType(Class<?> type) {
        synchronized (lock) {
            if (queue.isEmpty()) return false;
            // Uses this processor's index-based iterator under lock and matches exact classes
            // only, so subclasses of type do not count.
            for (var task : this)
                if (task.getClass() == type) return true;
            return false;
        }
    }

    /**
     * @return {@code true} if the current or any queued task is of {@code type}.
     */
    public final boolean hasTaskType(Class<?> type) {
        synchronized (lock) {
            if (current != null && current.getClass() == type) return true;
            for (var task : this)
                if (task.getClass() == type) return true;
            return false;
        }
    }

    public final boolean isWorking() {
        return worker != null;
    }

    public final int queueSize() {
        return queue.size();
    }

    /**
     * Clears pending entries, then cancels the in-flight task, which makes its isStopRequested
     * true; interrupted then ends the worker loop.
     */
    private void stop() {
        var current = this.current;
        queue.clear();
        this.current = null;
        if (current != null)
            current.cancel();
        interrupted = true;
    }

    /**
     * Add task to executing queue
     *
     * @param task task
     */
    public final void addTask(Task task) {
        // startWorker runs under the same lock as the enqueue, so reading and setting worker
        // happen inside that monitor.
        synchronized (this.lock) {
            LOG.info("Processor {} add task {}", this, task);
            queue.add(new QueueEntry(task));
            startWorker();
        }
    }

    private void startWorker() {
        if (worker != null)
            return;

        synchronized (this.lock) {
            if (this.queue.isEmpty()) return;
        }

        // send UI callback
        Platform.runLater(() -> worked.set(true));

        worker = new Thread(() -> {
            do {
                Task task = null;
                synchronized (this.lock) {
                    if (queue.isEmpty()) {
                        // Reset inside lock before leaving, so an addTask arriving afterwards
                        // starts a fresh worker.
                        worker = null;
                        break;
                    }
                    var entry = queue.getFirst();
                    task = entry.task;
                    // an entry is only processed again once its task's session id has changed
                    if (entry.lastSessionId != task.getSessionId()) {
                        entry.lastSessionId = task.getSessionId();
                        current = task;

                        // ready tasks are started on their own thread
                        if (!processTask(task)) {
                            current = null;

                            // move task to recent list and remove from queue...
                            queue.remove(entry);
                            addRecent(task);

                            LOG.info("Processor {} task complete {}", this, task);
                        }
                    }
                }
                try {
                    Thread.sleep(SLEEP_INTERVAL_MS);
                } catch (InterruptedException e) {
                    interrupted = true;
                    break;
                }
            } while (!interrupted && !DradaraApp.isShuttingDown());

            synchronized (this.lock) {
                // Clears worker only if it still names this thread, so a newer worker started
                // after the queue emptied stays recorded.
                if (worker == Thread.currentThread()) worker = null;
            }
            // isWorking is read when the FX thread runs, so worked stays true if another worker
            // has started by then.
            Platform.runLater(() -> worked.set(isWorking()));

            LOG.info("Processor {} finish", this);
        });
        worker.start();
    }

    public final void addTasks(Task[] tasks) {
        if (tasks.length == 0)
            return;

        synchronized (lock) {
            for (Task task : tasks) {
                LOG.info("Processor {} add task {}", this, task);
                queue.add(new QueueEntry(task));
            }
            startWorker();
        }
    }

    @Override
    public Iterator<Task> iterator() {
        // Walks queue by index, rereading queueSize on each hasNext, so it is not fail-fast;
        // callers in this class hold lock while iterating.
        return new Iterator<Task>() {

            int i = 0;

            @Override
            public final boolean hasNext() {
                return i < queueSize();
            }

            @Override
            public final Task next() {
                return queue.get(i++).task;
            }
        };
    }

    /**
     * Wraps a queued {@link Task} with the session id last seen by the
     * scheduler, so entries whose task has not moved forward are skipped.
     */
    private static final class QueueEntry {
        final Task task;
        /**
         * Starts at -1, so a task with a non-negative session id differs on its first visit.
         */
        int lastSessionId = -1;

        QueueEntry(Task task) {
            this.task = task;
        }
    }

}
