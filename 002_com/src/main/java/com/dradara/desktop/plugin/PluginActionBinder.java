/*
 * Binds and unbinds a plugin's indicators. For each indicator, binding registers an action under
 * its add-on key, which asks the main window to create that indicator. It also registers a layer
 * factory under the indicator's UID that builds an IndicatorNode for a player. Unbinding removes
 * both registrations using the same two keys, so it undoes exactly what binding added.
 */
package com.dradara.desktop.plugin;

import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.action.ActionRegistry;
import com.dradara.desktop.core.MainWindow;
import com.dradara.layer.Layer;
import com.dradara.layer.LayerFactory;
import com.dradara.layer.Player;

import java.util.function.Consumer;

import javafx.event.ActionEvent;

public final class PluginActionBinder extends PluginRegistry {

    private final MainWindow dradara;

    public PluginActionBinder(MainWindow dradara) {
        this.dradara = dradara;
    }

    public final MainWindow getDradara() {
        return dradara;
    }

    @Override
    protected final void bindActions(PluginWrap wrap) {
        ActionRegistry registry = getDradara().getActions();
        for (IndicatorWrap indicatorWrap : wrap) {

            // Each action captures its own indicatorWrap from the current iteration.
            Consumer<ActionEvent> action = ev -> {
                dradara.createIndicator(indicatorWrap);
            };

            registry.register(indicatorWrap.getActionKeyAddOnMixel(), action);

            getDradara().getLayerFactory().register(
                    new LayerFactory(indicatorWrap.getUID()) {
                        @Override
                        public final Layer create(Player mixel) {
                            // The player must be a ClipState; any other Player makes this cast
                            // throw ClassCastException.
                            return new IndicatorNode((ClipState) mixel, indicatorWrap);
                        }

                    });
        }
    }

    @Override
    protected final void unbindActions(PluginWrap wrap) {
        ActionRegistry registry = getDradara().getActions();
        for (IndicatorWrap indicatorWrap : wrap) {

            // Uses the same key as bindActions, so the matching action is removed.
            registry.unregister(indicatorWrap.getActionKeyAddOnMixel());

            getDradara().getLayerFactory().unregister(indicatorWrap.getUID());
        }
    }


}
