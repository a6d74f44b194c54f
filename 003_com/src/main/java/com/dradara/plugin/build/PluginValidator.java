/*
 * Checks a plugin instance in a fixed order and throws PluginBuildException at the first problem:
 * the instance must exist, have a non-blank UID and version, and return at least one indicator,
 * each non-null with a non-blank name.
 */
package com.dradara.plugin.build;

import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IPlagin;

/** Валидация IPlagin-экземпляра. */
public final class PluginValidator {

    private PluginValidator() {}

    public static void validatePlugin(IPlagin plagin) {
        if (plagin == null) {
            throw new PluginBuildException("Плагин = null");
        }
        String uid = plagin.getUID();
        // isBlank also rejects whitespace-only values such as "  "; the UID is checked first
        // because every later message includes it.
        if (uid == null || uid.isBlank()) {
            throw new PluginBuildException("Плагин не задал getUID()");
        }
        String version = plagin.getVersion();
        if (version == null || version.isBlank()) {
            throw new PluginBuildException("Плагин " + uid + " не задал getVersion()");
        }
        IIndicator[] indicators = plagin.defineIndicators();
        if (indicators == null || indicators.length == 0) {
            throw new PluginBuildException("Плагин " + uid + " не содержит ни одного индикатора");
        }
        for (IIndicator ind : indicators) {
            if (ind == null) {
                throw new PluginBuildException("Плагин " + uid + " вернул null-индикатор");
            }
            if (ind.getName() == null || ind.getName().isBlank()) {
                throw new PluginBuildException("Плагин " + uid + ": у индикатора не задан getName()");
            }
        }
    }
}
