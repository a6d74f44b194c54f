/*
 * Describes the plugin built into the program. Its UID and tags both reuse
 * `ImageIndicator.typeName`, the version is fixed, the database version is 0, there are no extra
 * locales, and attach and detach do nothing, so all its behaviour lives in the one
 * `ImageIndicator` it defines.
 */
package com.dradara.indicator;

import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IPlagin;
import com.dradara.sdk.PluginContext;

/**
 * The plugin built into the program that offers the {@link ImageIndicator}; it has no jar.
 */
public final class ImagePlugin implements IPlagin {

    @Override
    public String getUID() {
        return ImageIndicator.typeName;
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String getTags() {
        return ImageIndicator.typeName;
    }

    @Override
    public int getDbVersion() {
        return 0;
    }

    @Override
    public IIndicator[] defineIndicators() {
        // A new indicator instance is made on every call.
        return new IIndicator[]{new ImageIndicator()};
    }

    @Override
    public String[] defineAdditionLocales() {
        return new String[0];
    }

    @Override
    public void onAttach(PluginContext context) {
    }

    @Override
    public void onDetach() {
    }
}
