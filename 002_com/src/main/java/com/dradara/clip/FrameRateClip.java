/*
 * Builds playback for a clip whose frame rate is read on demand from the project's export
 * settings. The clock comes from the supplied factory. The rate supplier falls back to 25 frames
 * per second when there is no project or the setting is not positive.
 */
package com.dradara.clip;

import com.dradara.figure.state.Clock;
import com.dradara.layer.Playback;
import com.dradara.project.Project;

import java.util.function.Function;

public class FrameRateClip extends Playback {

    private static final double DEFAULT_FPS2 = 25.0;

    public FrameRateClip(ClipState clip, Function<Clock.TickListener, Clock> factory) {
        super(clip, factory::apply, () -> {
            Project p = clip.getProject();
            double framerate;
            // For example, an export rate of 0 or a null project yields 25.0, while 30.0 is
            // returned as is.
            if (p != null && (framerate = p.getSettings().getExportVideoFps()) > 0) {
                return framerate;
            }
            return DEFAULT_FPS2;
        });
    }

    private static double resolveFps(ClipState clip) {
        Project project = clip.getProject();
        if (project == null) {
            return DEFAULT_FPS2;
        }
        double fps = project.getSettings().getExportVideoFps();
        return fps > 0 ? fps : DEFAULT_FPS2;
    }

    @Override
    protected void onRunningChanged(boolean running) {

    }
}
