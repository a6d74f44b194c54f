/*
 * A ProjectHolder that also exposes the SourceNode it is built around.
 */
package com.dradara.desktop.app;

import com.dradara.sensor.SourceNode;

public interface SourceHolder extends ProjectHolder {
    SourceNode getSource();
}
