/*
 * Holds a decoded image, which may be null, with the index frameAt derives from the reader's frame
 * cursor.
 */
package com.dradara.a.b.video;

import java.awt.image.BufferedImage;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public final class DecodedFrame {

    @Getter
    private final BufferedImage image;

    @Getter(AccessLevel.PRIVATE)
    private final long timestamp;

}
