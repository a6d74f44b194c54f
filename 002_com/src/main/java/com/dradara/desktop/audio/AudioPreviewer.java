/*
 * Follows the timer's playing property. Each time playback starts, it builds an AudioMixer from
 * the mixel's audio files scaled by the preview volume, seeks the mixer to the player's position
 * and hands it to a daemon thread that writes PCM to a sound line. Stopping clears the thread
 * field, and the play loop checks that field before every buffer, so the loop ends. Each started
 * thread owns its mixer and closes it when it ends.
 */
package com.dradara.desktop.audio;

import com.dradara.desktop.PlayingTimerNode;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.export.VideoExporter;
import com.dradara.desktop.settings4.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the audio of the mixel's sources while its timer plays, at the preview volume.
 */
public class AudioPreviewer {

    private static final Logger LOG = LoggerFactory.getLogger(AudioPreviewer.class);

    private final SourceNodeGroup mixel;
    private volatile Thread thread;

    public AudioPreviewer(SourceNodeGroup mixel, PlayingTimerNode timer) {
        this.mixel = mixel;
        timer.playingProperty().addListener((obs, old, playing) -> {
            if (playing) {
                start();
            } else {
                stop();
            }
        });
    }

    private void start() {
        List<File> files = new ArrayList<>();
        List<Double> volumes = new ArrayList<>();
        // Fills two parallel lists: the volume at index i belongs to the file at index i.
        VideoExporter.collectAudioSources(mixel, files, volumes);
        if (files.isEmpty()) {
            return;
        }
        AudioMixer mixer = new AudioMixer();
        double volume = AppSettings.previewVolumeProperty().get();
        for (int i = 0; i < files.size(); i++) {
            // A false result from addSource is ignored, so a file without readable audio is simply
            // left out of the mix.
            mixer.addSource(files.get(i), volumes.get(i) * volume);
        }
        // The offset is the player time minus the period start, clamped at 0 so a time before the
        // start plays from the beginning of the files. seek takes milliseconds.
        mixer.seek(Math.max(0, mixel.getPlayer().getTime().get() - mixel.getPlayer().getPeriod().getStartTime()));
        Thread t = new Thread(() -> play(mixer), "audio-preview");
        t.setDaemon(true);
        // The field is assigned before start so the play loop's identity check already passes on
        // its first buffer.
        thread = t;
        t.start();
    }

    private void stop() {
        Thread t = thread;
        // Clearing the field makes the old loop exit before its next buffer even if the interrupt
        // has no effect on the line. A later start replaces the field, which ends any older loop
        // too.
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private void play(AudioMixer mixer) {
        AudioFormat format = new AudioFormat(AudioMixer.SAMPLE_RATE, 16, 2, true, false);
        // One tenth of a second of 16-bit stereo: rate/10 frames of 4 bytes each. At 48000 Hz this
        // is 4800 frames, or 19200 bytes.
        byte[] buf = new byte[AudioMixer.SAMPLE_RATE / 10 * 4];
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            int n;
            // The loop ends when stop has replaced the thread field or when the mixer returns 0
            // because every source has ended.
            while (thread == Thread.currentThread() && (n = mixer.mix(buf, buf.length)) > 0) {
                line.write(buf, 0, n);
            }
            line.stop();
        } catch (Exception e) {
            // Any failure, such as no line being available for the format, is only logged, so
            // playback stays silent without an error reaching the UI.
            LOG.warn("Audio preview unavailable: {}", e.getMessage());
        } finally {
            mixer.close();
        }
    }
}
