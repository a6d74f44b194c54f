/*
 * Frame holding a canvas state and change set for one track, plus the PeriodFrame given at
 * construction and an image that stays null until setImage is called.
 */
package com.dradara.desktop.canvas;

import java.awt.image.BufferedImage;

import org.cydebex.core.state.Frame;

public class TrackFrame extends Frame<CanvasGroup.CanvasState, CanvasGroup.CanvasChanges> {
    private final PeriodFrame mixelFrame;
    private BufferedImage image;

    public TrackFrame(CanvasGroup.CanvasState state, CanvasGroup.CanvasChanges changes, PeriodFrame mixelFrame) {
        super(state, changes);
        this.mixelFrame = mixelFrame;
    }

    public PeriodFrame getMixelFrame() {
        return mixelFrame;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
