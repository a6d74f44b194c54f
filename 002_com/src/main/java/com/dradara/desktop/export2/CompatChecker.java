/*
 * Decides whether a mixel tree's audio can be copied unchanged. VideoExporter.collectAudioSources
 * fills a list of source files and a list of volumes. check then accepts only exactly one source
 * whose first volume is 1.0. Each rejection names its Reason, and its detail holds the source
 * count or the volume as text.
 */
package com.dradara.desktop.export2;

import com.dradara.desktop.export.VideoExporter;
import com.dradara.layer.Mixel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the audio of a mixel can be copied as it is: one audio source, at volume 1.
 */
final class CompatChecker {

    enum Reason {
        NO_AUDIO_SOURCE, MULTIPLE_AUDIO_SOURCES, VOLUME_NOT_UNITY
    }

    static final class Result {
        final boolean compatible;
        final Reason reason;
        final String detail;

        private Result(boolean compatible, Reason reason, String detail) {
            this.compatible = compatible;
            this.reason = reason;
            this.detail = detail;
        }
    }

    private CompatChecker() {
    }

    static Result check(Mixel root) {
        List<File> files = new ArrayList<>();
        List<Double> volumes = new ArrayList<>();
        VideoExporter.collectAudioSources(root, files, volumes);
        if (files.isEmpty()) {
            return new Result(false, Reason.NO_AUDIO_SOURCE, null);
        }
        if (files.size() > 1) {
            // Three sources give the detail "3".
            return new Result(false, Reason.MULTIPLE_AUDIO_SOURCES, String.valueOf(files.size()));
        }
        // The comparison is exact, so 0.999 is rejected with the detail "0.999".
        if (volumes.get(0) != 1.0) {
            return new Result(false, Reason.VOLUME_NOT_UNITY, String.valueOf(volumes.get(0)));
        }
        // A compatible result has no reason and no detail.
        return new Result(true, null, null);
    }
}
