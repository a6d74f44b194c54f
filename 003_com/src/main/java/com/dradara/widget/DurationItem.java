/*
 * Playback timer whose duration value comes from a supplier computed on demand. It uses the
 * project's export video fps setting when the item has a project and the value is positive, and 25
 * otherwise.
 */
package com.dradara.widget;

import com.dradara.clip.ClipState;
import com.dradara.figure.state.Clock;
import com.dradara.figure.state.PlaybackTimer;

import java.util.Optional;
import java.util.function.Function;

/**
 * Таймер элемента таймлайна. Значение берётся из настроек проекта,
 * иначе используется {@link #DEFAULT_DURATION}.
 */
public final class DurationItem extends PlaybackTimer {

    private static final double DEFAULT_DURATION = 25;

    /**
     * With no project, or a value of 0 or less, the result is 25; a value of 30 gives 30.
     */
    private static double resolveDuration(ClipState item) {
        return Optional.ofNullable(item.getProject())
                .map(p -> p.getSettings().getExportVideoFps())
                .filter(d -> d > 0)
                .orElse(DEFAULT_DURATION);
    }

    private DurationItem(ClipState item, Function<Clock.TickListener, Clock> factory) {
        super(item, factory::apply, () -> resolveDuration(item));

    }

    @Override
    protected void onTick() {
    }
}
