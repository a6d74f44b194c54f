/*
 * Keeps a map from string keys to ControlsFX actions so that menus and shortcuts can look up and
 * fire a command by key. Subclasses register their actions in field initializers through register
 * or registerWithShortcut. Each of these wraps a handler in a KeyedAction, stores it and returns
 * it. registerAll copies the entries of other registries into this one, and fire looks up a key
 * and runs its handler.
 */
package com.dradara.desktop.action;

import com.dradara.desktop.core.MainWindow;

import java.util.HashMap;
import java.util.function.Consumer;

import javafx.event.ActionEvent;

import lombok.Getter;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActionRegistry.class);
    protected static final String ACTION_PREFIX = "Action";

    @Getter
    private final MainWindow dradara;

    /**
     * A second registration under a key already present replaces the first, because put overwrites
     * the old entry.
     */
    private final HashMap<String, Action> actions = new HashMap<>();

    public ActionRegistry(MainWindow dradara) {
        this.dradara = dradara;
    }

    private void putAction(String key, Action action) {
        LOGGER.info("Register action: `{}`", key);
        actions.put(key, action);
    }

    public final void unregister(String key) {
        LOGGER.info("Unregister action: `{}`", key);
        actions.remove(key);
    }

    /**
     * Copies the entries that exist at call time, so actions added to a source registry later are
     * not seen here. When two registries share a key, the one later in the argument list wins.
     */
    public final void registerAll(ActionRegistry... registries) {
        for (var registry : registries) {
            registry.actions.forEach(this::putAction);
        }
    }

    // Removes from this registry every key held by the given registries.
    private void unregisterAll(ActionRegistry... registries) {
        for (var registry : registries) {
            registry.actions.forEach((key2, action) -> unregister(key2));
        }
    }

    /**
     * Logs a warning and returns null for an unknown key, so callers must check the result. fire
     * does this and then does nothing.
     */
    public final Action getAction(String key) {
        if (!actions.containsKey(key)) {
            LOGGER.warn("Action not registered: `{}`", key);
            return null;
        }

        return actions.get(key);
    }

    public final void fire(String key, ActionEvent event) {
        var action = getAction(key);
        if (action == null) return;

        action.handle(event);
    }

    private static KeyedAction createAction(String key, Consumer<ActionEvent> action) {
        return new KeyedAction(key, action);
    }

    public final KeyedAction register(String key, Consumer<ActionEvent> action) {
        KeyedAction keyedAction = createAction(key, action);
        putAction(key, keyedAction);
        return keyedAction;
    }

    private static KeyedAction createWithShortcut(String key, Consumer<ActionEvent> action, String shortcut) {
        return new KeyedAction(key, action, shortcut);
    }

    /**
     * The shortcut is parsed by KeyCombination.valueOf, so "shortcut+s" means Ctrl+S on Windows
     * and Linux and Cmd+S on macOS.
     */
    public final KeyedAction registerWithShortcut(String key, Consumer<ActionEvent> action, String shortcut) {
        KeyedAction keyedAction = createWithShortcut(key, action, shortcut);
        putAction(key, keyedAction);
        return keyedAction;
    }
}
