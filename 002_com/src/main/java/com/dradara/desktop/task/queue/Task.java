package com.dradara.desktop.task.queue;

import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.core.MainWindow;

import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Task implements Runnable {
    public static final String TYPE_NAME = "Task";

    protected final static Logger LOG = LoggerFactory.getLogger(Task.class);

    public enum Status {
        READY(1),
        WORK(2),
        FINISH_ABORT(3),
        FINISH_OK(4),
        FINISH_ERROR(5),
        PAUSED(6);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        public final boolean isReady() {
            return code == READY.code;
        }

        public final boolean isWorking() {
            return code == WORK.code;
        }

        private boolean isPaused() {
            return code == PAUSED.code;
        }

        public final boolean isFinished() {
            return code == FINISH_ABORT.code || code == FINISH_OK.code || code == FINISH_ERROR.code;
        }
    }

    private final Object owner;

    public Task(Object owner) {
        super();
        this.owner = owner;
    }

    public Object getOwner() {
        return this.owner;
    }

    public String getTitle() {
        return "";
    }

    public int getProgressTotal() {
        return 0;
    }

    public int getProgressCurrent() {
        return 0;
    }

    /**
     * Integer percent: a total of 8 and current of 3 gives (int) 37.5 = 37. A total of 0 counts as
     * done, giving 100.
     */
    public final int getProgressCurrentPercent() {
        double total = (double) getProgressTotal();
        return total == 0 ? 100 : (int) (100d / total * (double) getProgressCurrent());
    }

    private Status status = Status.READY;
    /**
     * Monotonic counter bumped on every status change.
     * Combined with progress fields by {@link #getSessionId()} so the processor can
     * detect "nothing changed since last visit" in O(1).
     */
    private int stateVersion = 0;
    private boolean cancelled;

    /** Epoch ms when the task first transitioned to {@link Status#WORK}, 0 if never. */
    private long startedAt;
    /** Epoch ms of the current active interval (reset to 0 on pause / finish). */
    private long activeSince;
    /** Sum of closed active intervals, milliseconds. Adds {@code activeSince..now} when in flight. */
    private long activeDurationAccum;

    public Status getStatus() {
        return this.status;
    }

    public int getSessionId() {
        // A sum, so different states can collide, for example progress moving 1 forward while the
        // total drops by 1. The processor then treats the task as unchanged.
        return stateVersion + getProgressTotal() + getProgressCurrent();
    }

    /**
     * Bumps state version so that the session id will change and the
     * processor will notice a new update.
     */
    private void bumpStateVersion() {
        stateVersion++;
    }

    private void setStatus(Status status) {
        // A repeated status bumps nothing, so the processor does not revisit the task.
        if (this.status == status) return;
        Status prev = this.status;
        this.status = status;
        stateVersion++;
        trackActiveTime(prev, status);
    }

    /**
     * Record time spent in {@link Status#WORK}. {@link #startedAt} latches the
     * first entry into WORK; subsequent WORK→other transitions (pause) only
     * close the open segment.
     */
    private void trackActiveTime(Status prev, Status next) {
        long now = System.currentTimeMillis();
        // prev is never null from setStatus, since status starts as READY.
        boolean wasWorking = prev != null && prev.isWorking();
        boolean nowWorking = next.isWorking();
        if (!wasWorking && nowWorking) {
            activeSince = now;
            // Latched once, so a task resumed after PAUSED keeps its first start time.
            if (startedAt == 0L) startedAt = now;
        } else if (wasWorking && !nowWorking && activeSince > 0L) {
            activeDurationAccum += now - activeSince;
            activeSince = 0L;
        }
    }

    /** Epoch ms when the task first entered WORK, or 0 if the task never started. */
    public long getStartedAt() {
        return startedAt;
    }

    /** Total active time (WORK state) including the currently open interval, milliseconds. */
    public long getActiveDurationMs() {
        long total = activeDurationAccum;
        if (status.isWorking() && activeSince > 0L) {
            total += System.currentTimeMillis() - activeSince;
        }
        return total;
    }

    public boolean isStopRequested() {
        // App shutdown counts as a stop request for every task.
        return this.cancelled || DradaraApp.isShuttingDown();
    }

    protected abstract Status execute();

    public final void cancel() {
        this.cancelled = true;
        // Cancelling an already aborted task changes neither the version nor the timing.
        setStatus(Status.FINISH_ABORT);
    }

    public Node getView() {
        return null;
    }

    public MainWindow getDradara() {
        return MainWindow.getInstance();
    }

    private static String localize(String v) {
        return MainWindow.getInstance().getLocalizedString(v);
    }

    @Override
    public final void run() {
        // WORK is entered before the stop check, so even a task cancelled up front records a start
        // time.
        setStatus(Status.WORK);
        if (isStopRequested()) {
            setStatus(Status.FINISH_ABORT);
            return;
        }
        Status last = execute();
        // A stop request raised during execute() overrides whatever status it returned.
        if (isStopRequested()) {
            last = Status.FINISH_ABORT;
        }
        setStatus(last);
    }
}
