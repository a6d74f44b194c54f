package com.dradara.layer;

import java.util.function.DoubleSupplier;
import java.util.function.Function;

import com.dradara.clip.ClipState;
import com.dradara.figure.state.Clock;
import org.cydebex.core.state.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timeline driver for a {@link Player}: advances time while running, handles
 * play/stop, single-frame steps and seeking to the start or end of the period.
 *
 * <p>While running, time advances in wall-clock millis scaled by the
 * timeline {@code speed}; each tick is capped at one frame (the frame rate
 * is read at call time). On reaching the end it stops.
 */
public class Playback {

    private static final Logger LOG = LoggerFactory.getLogger(Playback.class);

    /** Frame rate used when the supplier gives none. */
    private static final double DEFAULT_FPS = 25.0;

    private final Player timeline;
    /** Live source of the frame rate, read each tick. */
    private final DoubleSupplier fpsSupplier;
    /** Driver that calls back into {@link #tick(long)}. */
    private final Clock driver;

    private boolean running;

    /** True while the time is being set internally (tick/seek). */
    private boolean seeking;

    /** Wall-clock nanos of the previous playback tick; 0 means fresh (reset on start). */
    private long lastNanos;

    /** UI hook fired after every internal time change. */
    private java.lang.Runnable onTick;

    /**
     * Creates a playback driver bound to one timeline.
     *
     * @param timeline    timeline to drive
     * @param frameEvents factory creating the tick driver from the tick callback
     * @param fpsSupplier source of the frame rate, read live each tick
     */
    public Playback(ClipState timeline, Function<Clock.TickListener, Clock> frameEvents, DoubleSupplier fpsSupplier) {
        this.timeline = timeline;
        this.fpsSupplier = fpsSupplier;
        this.driver = (Clock) frameEvents.apply((Clock.TickListener) this::tick);
    }

    /** UI hook fired after every internal time change. */
    public void setOnTick(java.lang.Runnable onTick) {
        this.onTick = onTick;
    }

    /** True while the clock is advancing. */
    private boolean isRunning() {
        return running;
    }

    /** True while the playhead is being moved internally (tick/seek) rather than edited by the user. */
    public final boolean isSeeking() {
        return seeking;
    }

    /** Starts playback, or stops it if already running. */
    public final void toggle() {
        if (running) {
            stop();
        } else {
            start();
        }
    }

    /** Starts playback from the current time; no-op if already running. */
    private void start() {
        if (running) {
            return;
        }
        // Zero makes the first tick only record its timestamp, so the pause before start is not
        // counted.
        lastNanos = 0;
        running = true;
        driver.start();
        onRunningChanged(true);
    }

    /**
     * Stops the clock; idempotent. Called by {@link #tick} on reaching the end
     * and by {@link #toggle()} while running.
     */
    public final void stop() {
        if (!running) {
            return;
        }
        driver.stop();
        running = false;
        onRunningChanged(false);
    }

    /**
     * Notification hook fired on every play/stop transition.
     *
     * @param running the new running state
     */
    protected void onRunningChanged(boolean running) {
    }

    /**
     * Moves the playhead by {@code frames} whole frames (negative steps back).
     *
     * @param frames number of frames to step
     */
    public final void step(int frames) {
        // Example: 25 fps gives 40 ms per frame; the step of at least 1 ms keeps a very high rate
        // from rounding to zero.
        long frameMs = Math.max(1, Math.round(1000.0 / getFps()));
        seekTo(timeline.getTime().get() + frames * frameMs);
    }

    /** Jumps the playhead to the start of the timeline period. */
    public final void seekStart() {
        seekTo(timeline.getPeriod().getStartTime());
    }

    /** Jumps the playhead to the end of the timeline period. */
    public final void seekEnd() {
        seekTo(timeline.getPeriod().getEndTime());
    }

    /**
     * Stops playback.
     */
    private void onDriverEnd() {
        stop();
    }

    /**
     * One playback step: advance time by the elapsed millis scaled by the
     * speed, capped at one frame per tick. Reaching the period end stops playback.
     */
    private void tick(long nanos) {
        if (lastNanos == 0) {
            lastNanos = nanos;
            return;
        }
        long elapsedNanos = nanos - lastNanos;
        // Under one millisecond the tick is skipped and lastNanos stays put, so the time adds up
        // over later ticks.
        long elapsedMs = elapsedNanos / 1_000_000;
        if (elapsedMs <= 0) {
            return;
        }
        lastNanos = nanos;

        double speed = timeline.getSpeed();
        long scaled = Math.round(elapsedMs * speed);
        // The cap is one frame times the speed: at 25 fps and speed 2, a long stall advances at
        // most 80 ms.
        long frameMs = Math.max(1, Math.round(Math.max(1, Math.round(1000.0 / getFps())) * speed));
        if (scaled > frameMs) {
            scaled = frameMs;
        }
        // Zero or negative speed never moves the playhead.
        if (scaled <= 0) {
            return;
        }

        long next = timeline.getTime().get() + scaled;
        long end = timeline.getPeriod().getEndTime();
        // Reaching or passing the end snaps to the end exactly and stops.
        if (next >= end) {
            setTime(end);
            stop();
        } else {
            setTime(next);
        }
    }

    /**
     * Clamps the requested time into the period and applies it (seek).
     * Used for seek-to-start/end and single-frame step.
     *
     * @param ms requested time in millis
     */
    private void seekTo(long ms) {
        Period p = timeline.getPeriod();
        long clamped = Math.max(p.getStartTime(), Math.min(p.getEndTime(), ms));
        setTime(clamped);
    }

    /**
     * Sets the time internally: marks {@link #seeking} for the duration,
     * clears it in {@code finally}, and fires the UI notification.
     *
     * @param ms time in millis
     */
    private void setTime(long ms) {
        // The flag lets time listeners tell this internal change from a user edit; finally clears
        // it even if a listener throws.
        seeking = true;
        try {
            timeline.getTime().set(ms);
        } finally {
            seeking = false;
        }
        if (onTick != null) {
            onTick.run();
        }
    }

    /** Current frame rate — the supplied one when positive, else the default. */
    private double getFps() {
        // A null supplier, or a zero, negative or NaN rate, falls back to 25.
        double fps = fpsSupplier == null ? 0 : fpsSupplier.getAsDouble();
        return fps > 0 ? fps : DEFAULT_FPS;
    }

}
