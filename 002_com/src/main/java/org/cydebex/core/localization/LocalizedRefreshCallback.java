package org.cydebex.core.localization;

/**
 * Callback for reacting to locale changes.
 */
public interface LocalizedRefreshCallback {
    /**
     * Called when localized strings should be refreshed.
     */
    void onLocalizedRefresh();
}
