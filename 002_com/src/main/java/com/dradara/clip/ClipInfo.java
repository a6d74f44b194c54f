/*
 * Exposes a ClipState through the Mixel base. It narrows the player type, adds the owning
 * project's root session to the base session, and takes its title from the clip's source title.
 */
package com.dradara.clip;

import com.dradara.layer.Mixel;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringState;

public class ClipInfo extends Mixel {

    public ClipInfo(ClipState player) {
        super(player);
    }

    @Override
    public ClipState getPlayer() {
        return (ClipState) super.getPlayer();
    }

    @Override
    public long getSession() {
        return super.getSession() + ((State) getPlayer().getProject().getRoot()).getSession();
    }

    @Override
    public StringState getTitle() {
        return getPlayer().getSourceTitle();
    }
}
