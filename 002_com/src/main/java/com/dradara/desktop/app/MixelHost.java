/*
 * DisplayHost that also supplies a Mixel. getMixelCanvasSeed returns null unless an implementer
 * overrides it.
 */
package com.dradara.desktop.app;

import com.dradara.desktop.renderlog.MixelCanvasView;
import com.dradara.layer.Mixel;

public interface MixelHost extends DisplayHost {
    Mixel getMixel();

    default MixelCanvasView getMixelCanvasSeed() {
        return null;
    }
}
