/*
 * Holds localization keys for mixel layers and figures, each built by appending segments to
 * .Mixel, with getters that look up the localized property for one key. Each getter calls
 * localizedProperty afresh, with no caching in this class.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.desktop.i18n.Translator;
import com.dradara.layer.Unit;

import javafx.beans.property.ReadOnlyStringProperty;

public class MixelTitleKeys extends Translator {
    public static final String MIXEL = ".Mixel";
    public static final String MIXEL_LAYER = MIXEL + ".Layer";
    public static final String MIXEL_LAYER_GEO = MIXEL_LAYER + ".Geo";
    public static final String MIXEL_LAYER_GEO_MAP = MIXEL_LAYER_GEO + ".Map";
    /**
     * The chain yields .Mixel.Layer.Geo.Map.title. Figure keys follow the same pattern, e.g.
     * .Mixel.Figure.Geo.Track.title.
     */
    public static final String MIXEL_LAYER_GEO_MAP_TITLE = MIXEL_LAYER_GEO_MAP + ".title";

    public ReadOnlyStringProperty getGeoMapLayerTitleProperty() {
        return localizedProperty(MIXEL_LAYER_GEO_MAP_TITLE);
    }

    public static final String MIXEL_FIGURE = MIXEL + ".Figure";
    public static final String MIXEL_FIGURE_UNKNOWN = MIXEL_FIGURE + ".Unknown";
    public static final String MIXEL_FIGURE_UNKNOWN_TITLE = MIXEL_FIGURE_UNKNOWN + ".title";

    public ReadOnlyStringProperty getUnknownFigureTitleProperty() {
        return localizedProperty(MIXEL_FIGURE_UNKNOWN_TITLE);
    }

    public static final String MIXEL_FIGURE_GEO = MIXEL_FIGURE + ".Geo";
    public static final String MIXEL_FIGURE_GEO_POSITION = MIXEL_FIGURE_GEO + ".Position";
    public static final String MIXEL_FIGURE_GEO_POSITION_TITLE = MIXEL_FIGURE_GEO_POSITION + ".title";
    public ReadOnlyStringProperty getGeoPositionFigureTitleProperty() {
        return localizedProperty(MIXEL_FIGURE_GEO_POSITION_TITLE);
    }
    /**
     * Built from MIXEL_FIGURE_GEO, not MIXEL_FIGURE_GEO_POSITION, so the key is
     * .Mixel.Figure.Geo.PositionText.title.
     */
    public static final String MIXEL_FIGURE_GEO_POSITION_TEXT = MIXEL_FIGURE_GEO + ".PositionText";
    public static final String MIXEL_FIGURE_GEO_POSITION_TEXT_TITLE = MIXEL_FIGURE_GEO_POSITION_TEXT + ".title";
    public ReadOnlyStringProperty getGeoPositionTextFigureTitleProperty() {
        return localizedProperty(MIXEL_FIGURE_GEO_POSITION_TEXT_TITLE);
    }
    public static final String MIXEL_FIGURE_GEO_TRACK = MIXEL_FIGURE_GEO + ".Track";
    public static final String MIXEL_FIGURE_GEO_TRACK_TITLE = MIXEL_FIGURE_GEO_TRACK + ".title";
    public ReadOnlyStringProperty getGeoTrackFigureTitleProperty() {
        return localizedProperty(MIXEL_FIGURE_GEO_TRACK_TITLE);
    }

    @Override
    public final ReadOnlyStringProperty localizedProperty(String key) {
        return super.localizedProperty(key);
    }

    /**
     * Uses the unit's toString result as the key, so a title is found only when that text matches
     * a translation key.
     */
    public final ReadOnlyStringProperty titleOf(Unit unit) {
        return localizedProperty(unit.toString());
    }

    private String getTitleText(Unit unit) {
        return titleOf(unit).get();
    }
}
