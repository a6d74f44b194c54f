/*
 * Static helpers that subclasses call in field initializers to build entries. Each call returns a
 * new object, so two calls with the same key give two distinct entries.
 */
package com.dradara.desktop.menu.model;

import java.util.function.Consumer;

import javafx.event.ActionEvent;

import org.controlsfx.control.action.Action;

import com.dradara.desktop.icon.Icon;

public class MenuFactory {
    
    protected static GroupEntry groupEntry(String key) {
        return new GroupEntry(key);
    }
    
    protected static ActionEntry keyEntry(String key) {
        return new ActionEntry(key, key);
    }
    
    private static ActionEntry actionEntry(String key, String actionKey) {
        return new ActionEntry(key, actionKey);
    }
    
    protected static ActionEntry actionEntry(String key, String actionKey, Icon icon) {
        return new ActionEntry(key, actionKey, icon);
    }
    
    /**
     * Wraps the consumer in a ControlsFX Action, so the entry gets an action object but no action
     * key.
     */
    private static ActionEntry consumerEntry(String key, Consumer<ActionEvent> consumer) {
        Action action = new Action(consumer);
        return new ActionEntry(key, action);
    }
}
