package com.dradara.figure.state;

import java.util.function.DoubleSupplier;
import java.util.function.Function;

import com.dradara.clip.ClipState;
import com.dradara.layer.Player;
import org.cydebex.core.state.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timeline playback engine.
 *
 * <p>Advances the timeline time by the elapsed time between ticks, scaled by the
 * timeline speed, and notifies a {@link #setListener(Runnable)} listener after every
 * time change. Playback stops automatically at the end of the timeline range.</p>
 */
public class PlaybackTimer {

    /**
     * SLF4J logger for this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PlaybackTimer.class);

    /** Fallback frame rate when the supplier gives no positive value. */
    private static final double DEFAULT_FPS = 25.0;

    private final Player timeline;
    /** Frame rate supplier; may be {@code null}. */
    private final DoubleSupplier speedSupplier;
    /** Clock driving the playback ticks. */
    private final Clock ticker;

    /**
     * Play/pause flag; advance ignores the ticks of the clock while it is false.
     */
    private boolean running;
    private boolean seeking;
    /**
     * Timestamp (ns) of the previous tick, or {@code 0} to (re)seed on the next tick.
     */
    private long lastNanos;
    /** Called after every time change. */
    private Runnable listener;

    /**
     * @param timeline      the timeline to play back
     * @param clockFactory  obtains the {@link Clock} that drives the ticks, wired to the
     *                      given tick listener
     * @param speedSupplier returns the playback frame rate; may be {@code null} or return zero —
     *                      the timer then falls back to {@link #DEFAULT_FPS}
     */
    public PlaybackTimer(ClipState timeline,
                         Function<Clock.TickListener, Clock> clockFactory,
                         DoubleSupplier speedSupplier) {
        this.timeline = timeline;
        this.speedSupplier = speedSupplier;
        // The timer wires its own advance method as the tick listener; the factory must return a
        // Clock or the cast fails.
        this.ticker = (Clock) clockFactory.apply((Clock.TickListener) this::advance);
    }

    /** Registers the listener notified whenever the time is moved. */
    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    /** Whether playback is currently running. */
    public boolean isRunning() {
        return running;
    }

    /** Whether the time is currently being set. */
    public boolean isSeeking() {
        return seeking;
    }

    /** Toggles play/pause. */
    public void toggle() {
        if (running) {
            pause();
        } else {
            start();
        }
    }

    /** Starts playback from the current position. Idempotent. */
    public void start() {
        if (running) {
            return;
        }
        // A zero timestamp makes the next tick only seed the clock, so time paused between runs is
        // not played through.
        lastNanos = 0;
        running = true;
    }

    /** Pauses playback, keeping the current position. Idempotent. */
    public void pause() {
        if (!running) {
            return;
        }
        running = false;
    }

    /** Hook for subclasses; does nothing by default. */
    protected void onTick() {
    }

    /**
     * Moves the time by {@code frames} frames (negative to step back), clamped to the
     * timeline range. One frame lasts at least one millisecond at the current fps.
     */
    public void seekByFrames(int frames) {
        // Example: at 25 fps a frame is 40 ms; at 3000 fps the step rounds to 0 and is raised to 1
        // ms.
        long stepMs = Math.max(1, Math.round(1000.0 / getFps()));
        seekTo(timeline.getPeriod().getTime().get() + frames * stepMs);
    }

    /** Jumps to the timeline start. */
    public void seekToStart() {
        seekTo(timeline.getPeriod().getStartTime());
    }

    /** Jumps to the timeline end. */
    public void seekToEnd() {
        seekTo(timeline.getPeriod().getEndTime());
    }

    /** Stops playback, keeping the current position. */
    public void stop() {
        pause();
    }

    /**
     * Advances playback by the interval since the previous call, scaled by the speed.
     * Stops at the end of the timeline.
     *
     * @param nanos current time in nanoseconds
     */
    private void advance(long nanos) {
        if (!running) {
            return;
        }
        // The first tick after start only records its timestamp.
        if (lastNanos == 0) {
            lastNanos = nanos;
            return;
        }
        // Integer division drops the sub-millisecond rest. lastNanos is left unchanged when the
        // result is 0, so the time keeps adding up until a tick reaches 1 ms.
        long elapsedMs = (nanos - lastNanos) / 1_000_000;
        if (elapsedMs <= 0) {
            return;
        }
        lastNanos = nanos;

        // Elapsed time scaled by the speed factor (1 = native, 2 = twice as fast, etc.).
        double speed = timeline.getSpeed();
        long step = Math.round(elapsedMs * speed);

        // Cap one tick at one frame's worth of time at the current speed.
        double fps = getFps();
        // Caps one tick at one frame times the speed, so a stalled clock cannot jump ahead.
        // Example: 25 fps at speed 2 caps at 80 ms.
        long maxStep = Math.max(1, Math.round(Math.max(1, Math.round(1000.0 / fps)) * speed));
        if (step > maxStep) {
            step = maxStep;
        }
        if (step <= 0) {
            return;
        }

        long next = timeline.getPeriod().getTime().get() + step;
        long end = timeline.getPeriod().getEndTime();
        // Reaching or passing the end sets the time exactly to the end and stops playback.
        if (next >= end) {
            setTime(end);
            pause();
        } else {
            setTime(next);
        }
    }

    /** Moves to {@code time}, clamped to the timeline range, and notifies the listener. */
    private void seekTo(long time) {
        Period position = timeline.getPeriod();
        // Clamps to the range [start, end]. The start time is assumed to be at or below the end
        // time; otherwise the start time wins.
        long clamped = Math.max(position.getStartTime(), Math.min(position.getEndTime(), time));
        setTime(clamped);
    }

    private void setTime(long time) {
        // The seeking flag is set only while the time is written; the finally clears it even if
        // the set throws.
        seeking = true;
        try {
            timeline.getPeriod().getTime().set(time);
        } finally {
            seeking = false;
        }
        // The listener runs after the flag is cleared, so it never sees seeking as true.
        if (listener != null) {
            listener.run();
        }
    }

    private double getFps() {
        double fps = speedSupplier == null ? 0 : speedSupplier.getAsDouble();
        // Zero, negative or NaN values fall back to 25 fps.
        return fps > 0 ? fps : DEFAULT_FPS;
    }
}
