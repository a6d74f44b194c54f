/*
 * Builds the property panel item for an image figure: a static factory picks the concrete item
 * class from the figure's runtime type, and initialization adds a single display group under a
 * localized header. The group holds the visibility editors followed by the transparency editors.
 * The header text is a lazily created localized property that is cached and reused. init runs the
 * superclass initialization before it reads the visible and transparency displays.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.clip.indicator.FigureLayer;
import com.dradara.desktop.editors.DisplayGroup;
import com.dradara.desktop.editors.DisplayGroupList;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.editors.ValueGroupEditor;
import com.dradara.layer.ImageFigure;

import javafx.beans.property.ReadOnlyStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic over the figure type, so subclasses receive their concrete figure type in init.
 */
public abstract class FigureField<T extends ImageFigure> extends UnitItem<T> {

    private static final Logger log = LoggerFactory.getLogger(FigureField.class);

    protected static final String FIGURE_KEY = "Properties.Figure";

    /**
     * Localization key that headerFigureProperty resolves into the header text of the figure
     * group.
     */
    public static final String HEADER_FIGURE_KEY = "Properties.Header.Figure";
    private ReadOnlyStringProperty headerFigure;

    public FigureField(MixelTitleKeys titleKeys, T figure) {
        super(titleKeys, figure);
    }

    public ReadOnlyStringProperty headerFigureProperty() {
        // Created on the first request and cached, so every caller and group header gets the same
        // property instance.
        if (headerFigure == null) headerFigure = localizedProperty(HEADER_FIGURE_KEY);
        return headerFigure;
    }

    private ValueEditor[] figureEditors() {
        return ValueGroupEditor.concat(getVisibleDisplay().getValues(),
                getTransparencyDisplay().getValues());
    }

    private void addFigureGroup() {
        ValueEditor[] editors = ValueGroupEditor.concat(getVisibleDisplay().getValues(),
                getTransparencyDisplay().getValues());

        DisplayGroup group = new DisplayGroup(editors);
        group.setHeaderProperty(headerFigureProperty());

        DisplayGroupList groups = new DisplayGroupList();
        groups.add(group);

        addGroup(groups);
    }

    @Override
    protected void init(T figure) {
        // Superclass initialization runs before the visible and transparency editors are read
        // below.
        super.init(figure);

        // Visible editors come first and transparency editors second, joined into one flat array
        // for a single group.
        ValueEditor[] editors = ValueGroupEditor.concat(getVisibleDisplay().getValues(),
                getTransparencyDisplay().getValues());

        DisplayGroup group = new DisplayGroup(editors);
        group.setHeaderProperty(headerFigureProperty());

        DisplayGroupList groups = new DisplayGroupList();
        groups.add(group);

        addGroup(groups);
    }

    /**
     * FigureLayer instances get a plugin-backed item. Any other figure still gets an item, and its
     * class is logged as an error. A null figure fails the instanceof test and reaches the else
     * branch, where figure.getClass() throws if the constructor has not already thrown.
     */
    public static FigureField create(MixelTitleKeys keys, ImageFigure figure){
        FigureField item;
        if(figure instanceof FigureLayer fl) {
            item = new PluginFigureItem(keys, fl);
        } else {
            item = new UnknownFigureItem(keys, figure);
            log.error("Unknown figure class: {}", figure.getClass());
        }

        return item;
    }


}
