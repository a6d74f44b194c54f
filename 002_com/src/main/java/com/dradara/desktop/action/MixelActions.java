/*
 * Registers one Mixel command without a shortcut. Its handler only consumes the incoming event,
 * marking it as handled so it travels no further.
 */
package com.dradara.desktop.action;

import com.dradara.desktop.core.MainWindow;

import lombok.Getter;

@Getter
public final class MixelActions extends ActionRegistry {
    protected static final String MIXEL_PREFIX = ACTION_PREFIX + ".Mixel";
    protected static final String UNIT_PREFIX = MIXEL_PREFIX + ".Unit";
    public static final String UNIT_DELETE_KEY = UNIT_PREFIX + ".Delete";

    private final KeyedAction actionUnitDelete = register(UNIT_DELETE_KEY, event -> {
        event.consume();
    });

    public MixelActions(MainWindow dradara) {
        super(dradara);
    }
}
