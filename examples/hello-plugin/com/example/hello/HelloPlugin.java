/*
 * Minimal plugin that defines a single `HelloIndicator`; every other method returns a fixed value,
 * and attach and detach do nothing.
 */
package com.example.hello;

import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IPlagin;
import com.dradara.sdk.PluginContext;

/** Example plugin with one indicator. */
public class HelloPlugin implements IPlagin {

    /**
     * This is the UID the CLI tests look up with `plugins info`.
     */
    @Override public String getUID() { return "com.example.hello"; }
    @Override public String getVersion() { return "1.0.0"; }
    @Override public String getTags() { return "example"; }
    @Override public int getDbVersion() { return 0; }
    @Override public IIndicator[] defineIndicators() { return new IIndicator[]{new HelloIndicator()}; }
    @Override public String[] defineAdditionLocales() { return new String[0]; }
    @Override public void onAttach(PluginContext context) { }
    @Override public void onDetach() { }
}
