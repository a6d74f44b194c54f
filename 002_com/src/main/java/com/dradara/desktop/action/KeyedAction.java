/*
 * A ControlsFX Action that also keeps the key it was registered under, with an optional keyboard
 * accelerator parsed from a string such as "shortcut+o".
 */
package com.dradara.desktop.action;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.input.KeyCombination;

import lombok.Getter;

import org.controlsfx.control.action.Action;

@Getter
public class KeyedAction extends Action {
    private final String key;

    public KeyedAction(String key, Consumer<ActionEvent> action) {
        super(action);
        this.key = key;
    }

    public KeyedAction(String key, Consumer<ActionEvent> action, String shortcut) {
        this(key, action);
        acceleratorProperty().set(KeyCombination.valueOf(shortcut));
    }
}
