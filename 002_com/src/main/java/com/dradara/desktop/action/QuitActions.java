package com.dradara.desktop.action;

import com.dradara.desktop.core.MainWindow;

import lombok.Getter;

@Getter
public final class QuitActions extends ActionRegistry {
    public static final String ACTION_QUIT = ACTION_PREFIX + ".Quit";

    /**
     * Field initializers run after the super constructor, so getDradara() is already set when
     * this registers.
     */
    private final KeyedAction actionQuit = register(ACTION_QUIT, event -> getDradara().close());

    public QuitActions(MainWindow dradara) {
        super(dradara);
    }
}
