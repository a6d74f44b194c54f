/*
 * Interface for properties that report whether audio is enabled and at what volume.
 */
package com.dradara.sdk.properties;

public interface IAudioProperty {
    boolean hasAudioEnabled();

    /**
     * Audio volume.
     */
    double getVolume();
}
