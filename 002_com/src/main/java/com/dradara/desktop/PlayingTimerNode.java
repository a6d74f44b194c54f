/*
 * Drives a FrameRateClip from a JavaFX AnimationTimer and mirrors the clip's running state into a
 * read-only boolean property that other components observe.
 */
package com.dradara.desktop;

import com.dradara.clip.ClipState;
import com.dradara.clip.FrameRateClip;
import com.dradara.figure.state.Clock;

import javafx.animation.AnimationTimer;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Playback of a clip ticked by the JavaFX pulse; whether it plays is an observable property.
 */
public class PlayingTimerNode extends FrameRateClip {

    private final ReadOnlyBooleanWrapper playing = new ReadOnlyBooleanWrapper(false);

    public PlayingTimerNode(ClipState clip) {
        // The clock factory receives the clip's tick listener. Every FX pulse passes its
        // nanosecond timestamp to the listener on the FX thread, and only while the clip has
        // started the clock.
        super(clip, listener -> {
            AnimationTimer timer = new AnimationTimer() {
                @Override
                public void handle(long now) {
                    listener.onTick(now);
                }
            };
            return new Clock() {
                @Override
                public void start() {
                    timer.start();
                }

                @Override
                public void stop() {
                    timer.stop();
                }
            };
        });
    }

    public ReadOnlyBooleanProperty playingProperty() {
        return playing.getReadOnlyProperty();
    }

    /**
     * Each change in the running state is republished here, so listeners of playingProperty, such
     * as the audio previewer, start and stop with playback.
     */
    @Override
    protected void onRunningChanged(boolean running) {
        playing.set(running);
    }
}
