package com.dradara.desktop;

import com.dradara.clip.ClipInfo;
import com.dradara.clip.ClipState;

/**
 * The mixel of one source as the desktop edits, saves and renders it.
 */
public class SourceNodeGroup extends ClipInfo {

    /**
     * Adds no state or behaviour of its own to ClipInfo.
     */
    public SourceNodeGroup(ClipState clip) {
        super(clip);
    }
}
