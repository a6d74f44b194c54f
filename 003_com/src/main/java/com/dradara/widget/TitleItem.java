/*
 * Title item of a timeline element; its title is the source title of its parent clip, and its
 * session adds the session of the project root to its own.
 */
package com.dradara.widget;

import com.dradara.clip.ClipState;
import com.dradara.figure.state.MixelState;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringState;

/**
 * Заголовок элемента таймлайна.
 */
public final class TitleItem extends MixelState {

    private ClipState resizeChildren() {
        // Assumes the player is a ClipState; the title and the project root are both read through
        // it.
        return (ClipState) super.getPlayer();
    }

    @Override
    public long getSession() {
        return super.getSession()
                + ((State) resizeChildren().getProject().getRoot()).getSession();
    }

    private TitleItem(ClipState resizeChildren) {
        super(resizeChildren);
    }

    @Override
    public StringState getTitle() {
        return resizeChildren().getSourceTitle();
    }
}
