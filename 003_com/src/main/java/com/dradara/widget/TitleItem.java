package com.dradara.widget;

import com.dradara.figure.state.MixelState;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringState;

/**
 * Заголовок элемента таймлайна.
 */
public final class TitleItem extends MixelState {

    private PeriodItem resizeChildren() {
        return (PeriodItem) super.getParentItem();
    }

    @Override
    public long getSession() {
        // The session sums this title's own session with the project's root folder session, so a
        // change to either marks the title as changed.
        return super.getSession()
                + ((State) resizeChildren().getTime2().getRootFolder()).getSession();
    }

    private TitleItem(PeriodItem resizeChildren) {
        super(resizeChildren);
    }

    @Override
    public StringState getLabel() {
        // The label is the parent item's title state object itself, so edits to it show up in the
        // title.
        return resizeChildren().isOutOfRange();
    }
}
