/*
 * Contract for session-stamped states that convert to and from JSON and yield snapshots; a change
 * record pairs a current and a last snapshot with their sessions and reports whether anything
 * changed.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public interface IState {

    public interface IItemState {

        IState getOwner();

        long getSession();
    }

    public interface IItemChanges {

        IState getOwner();

        long getSession();

        long getCurrSession();

        long getLastSession();

        IItemState getCurrState();

        IItemState getLastState();

        boolean hasChanged();
    }

    long getSession();

    void updateSession();

    JSONObject toJSON();

    void fromJSON(JSONObject json);

    IItemState getState();

}
