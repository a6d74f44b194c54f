/*
 * Resolves mixel templates for source nodes by delegating to MixelTemplateLoader and
 * TemplateLookup with template sources taken from AppSettings on each call, and shows a localized
 * error dialog when loading a template for a source node fails.
 */
package com.dradara.desktop.mixel;

import com.dradara.common.template.lookup.TemplateLookup;
import com.dradara.plugin.template.MixelTemplateLoader;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.sensor.SourceNode;

import java.io.File;

public final class MixelTemplateFactory {

    /**
     * Prefix of the localization keys below, giving for example
     * "MixelTemplateFactory.notFound.title".
     */
    public static final String NAME = "MixelTemplateFactory";

    public static final String NOT_FOUND_TITLE_KEY = NAME + ".notFound.title";
    private static final String notFoundTitleKey = NOT_FOUND_TITLE_KEY;

    public static final String NOT_FOUND_MESSAGE_KEY = NAME + ".notFound.message";
    private static final String notFoundMessageKey = NOT_FOUND_MESSAGE_KEY;

    /**
     * Only static members exist, so instances are never created.
     */
    private MixelTemplateFactory() {
    }

    /**
     * Null arguments return without loading or showing anything; otherwise the dialog appears only
     * when loadTemplateForSource returns false.
     */
    public static void reportMissingTemplate(SourceNodeGroup sourceNodeGroup, SourceNode sourceNode) {
        if (sourceNodeGroup == null || sourceNode == null) {
            return;
        }
        if (!MixelTemplateLoader.loadTemplateForSource(sourceNodeGroup, sourceNode, AppSettings.createTemplateSources())) {
            DialogStyler.showError(localize(notFoundTitleKey), localize(notFoundMessageKey));
        }
    }

    /**
     * Returns the boolean from loadThumbnailTemplate for the given template id, so the check is
     * made by calling the loader.
     */
    public static boolean canLoad(SourceNodeGroup sourceNodeGroup, String templateId) {
        return MixelTemplateLoader.loadThumbnailTemplate(sourceNodeGroup, templateId, AppSettings.createTemplateSources());
    }

    private static TemplateLookup.TemplateInfo createTemplate(SourceNode sourceNode) {
        return TemplateLookup.find(sourceNode, AppSettings.createTemplateSources());
    }

    private static boolean canLoadFile(SourceNodeGroup sourceNodeGroup, File path) {
        return MixelTemplateLoader.loadTemplateFile(sourceNodeGroup, path);
    }

    /**
     * Looks the key up through the MainWindow singleton, so it depends on that window's instance
     * being available when an error is reported.
     */
    private static String localize(String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}
