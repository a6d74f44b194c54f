/*
 * Immutable PluginContext that only reports the plugin UID it was built with.
 */
package com.dradara.plugin.indicator;

import com.dradara.sdk.PluginContext;

public final class PluginContextImpl implements PluginContext {

    private final String uid;

    public PluginContextImpl(String uid) {
        this.uid = uid;
    }

    @Override
    public String getPluginUid() {
        return uid;
    }
}
