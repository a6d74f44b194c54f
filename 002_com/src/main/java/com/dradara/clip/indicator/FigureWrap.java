/*
 * Pairs a plugin wrapper with one figure prototype and a combined identifier, and creates new
 * figures of the prototype's runtime class.
 */
package com.dradara.clip.indicator;

import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.sdk.IPlagin;
import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.figures.IFigure;

import java.lang.reflect.InvocationTargetException;

public final class FigureWrap {

    private final PluginWrap plaginWrap;
    private final IFigure figure;
    private final String uid;

    public FigureWrap(PluginWrap p, IFigure f) {
        this.plaginWrap = p;
        this.figure = f;
        // The identifier is the plugin UID and the figure name joined by a dot, e.g. plugin "p"
        // with figure "arrow" gives "p.arrow"; it is fixed at construction.
        this.uid = p.getPlagin().getUID() + "." + f.getName();
    }

    public final PluginWrap getPlaginWrap() {
        return plaginWrap;
    }

    public final IPlagin getPlagin() {
        return plaginWrap.getPlagin();
    }

    public final IFigure getFigurePrototype() {
        return figure;
    }

    public final String getUID() {
        return uid;
    }

    /**
     * Each call creates a new instance through the declared no-argument constructor of the
     * prototype's class, so none of the prototype's state carries over. A missing, inaccessible or
     * throwing constructor is rethrown as IllegalStateException.
     */
    public final Figure<?> newFigure() {
        try {
            return (Figure<?>) figure.getClass().getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException |
                 InstantiationException |
                 IllegalAccessException |
                 InvocationTargetException e) {
            throw new IllegalStateException("Cannot instantiate figure "
                    + figure.getName(), e);
        }
    }
}
