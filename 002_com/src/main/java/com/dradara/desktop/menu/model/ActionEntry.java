/*
 * A menu entry that names its behaviour either by an action key string or by a ControlsFX Action.
 * The key-based constructors leave the action null, the Action-based constructor leaves the action
 * key null, and setAction can attach an action later.
 */
package com.dradara.desktop.menu.model;

import org.controlsfx.control.action.Action;

import com.dradara.desktop.icon.Icon;

public final class ActionEntry extends MenuEntry {
    
    private String actionKey;
    private Action action;
    
    public ActionEntry(String key, String actionKey) {
        super(key);
        this.actionKey = actionKey;
    }
    
    public ActionEntry(String key, String actionKey, Icon icon) {
        this(key, actionKey);
        setIcon(icon);
    }
    
    public ActionEntry(String key, Action action) {
        super(key);
        this.action = action;
    }
    
    /**
     * Uses the key as its own action key.
     */
    private ActionEntry(String key) {
        this(key, key);
    }
    
    public final String getActionKey() {
        return actionKey;
    }
    
    public final Action getAction() {
        return action;
    }
    
    public final void setAction(Action action) {
        this.action = action;
    }
}
