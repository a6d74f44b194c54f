package com.dradara.sdk;

/**
 * Окружение, которое программа передаёт плагину при подключении.
 */
public interface PluginContext {
    /**
     * Identifies the plugin that was given this context.
     */
    String getPluginUid();
}
