package com.dradara.sdk;

import com.dradara.sdk.properties.Property;

import org.json.JSONObject;

/**
 * Значение одного свойства для скина: свойство и снимок его живого состояния.
 *
 * @see IndicatorSkin.Builder#set(IndicatorSkinTransfer)
 */
public class IndicatorSkinTransfer {

    private final Property<?> property;
    private final JSONObject state;

    /**
     * Both are stored as given; later changes to state also change what a skin built from it
     * holds.
     */
    public IndicatorSkinTransfer(Property<?> property, JSONObject state) {
        this.property = property;
        this.state = state;
    }

    public Property<?> getProperty() {
        return property;
    }

    public JSONObject getState() {
        return state;
    }
}
