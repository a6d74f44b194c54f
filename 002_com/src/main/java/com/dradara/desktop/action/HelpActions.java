/*
 * Registers two Help commands without shortcuts. One opens a new WelcomeStage for the main window
 * each time it fires, and the other calls the window's refreshCommonActions.
 */
package com.dradara.desktop.action;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.core.WelcomeStage;

import lombok.Getter;

@Getter
public final class HelpActions extends ActionRegistry {
    protected static final String HELP_PREFIX = ACTION_PREFIX + ".Help";
    public static final String WELCOME_KEY = HELP_PREFIX + ".Welcome";
    public static final String CHECK_UPDATES_KEY = HELP_PREFIX + ".CheckUpdates";

    private final KeyedAction actionWelcome = register(WELCOME_KEY,
            event -> new WelcomeStage(getDradara()).show());

    private final KeyedAction actionCheckUpdates = register(CHECK_UPDATES_KEY,
            event -> getDradara().refreshCommonActions());

    public HelpActions(MainWindow dradara) {
        super(dradara);
    }
}
