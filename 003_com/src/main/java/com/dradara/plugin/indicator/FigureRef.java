/*
 * Pairs a plugin wrapper with one figure type the plugin declares, builds an id from the plugin
 * UID and figure name, and makes fresh figure instances by reflection from the stored figure's
 * class.
 */
package com.dradara.plugin.indicator;

import com.dradara.sdk.IPlagin;
import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.figures.IFigure;

import java.lang.reflect.InvocationTargetException;

/**
 * Ссылка на тип {@link IFigure}, объявленный плагином.
 */
public final class FigureRef {

    private final PluginWrap owner;
    private final IFigure figure;
    private final String uid;

    public FigureRef(PluginWrap owner, IFigure figure) {
        this.owner = owner;
        this.figure = figure;
        // The plugin UID and figure name are joined with a dot, so plugin UID "p" and figure name
        // "bar" give "p.bar".
        uid = owner.getPlagin().getUID() + "." + figure.getName();
    }

    public PluginWrap getOwner() {
        return owner;
    }

    private IPlagin getPlugin() {
        return owner.getPlagin();
    }

    public IFigure getFigure() {
        return figure;
    }

    private String getUid() {
        return uid;
    }

    /** Создаёт новый экземпляр типа фигуры через reflection. */
    public Figure<?> createFigure() {
        try {
            // Calls the no-argument constructor of the stored figure's runtime class, so each call
            // returns a new object, not the stored one. A missing constructor, or one that throws,
            // is rethrown as IllegalStateException naming the figure.
            return (Figure<?>) figure.getClass().getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                 | InvocationTargetException e) {
            throw new IllegalStateException("Cannot instantiate figure " + figure.getName(), e);
        }
    }
}
