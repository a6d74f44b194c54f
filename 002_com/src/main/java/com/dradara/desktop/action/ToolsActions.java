/*
 * Registers the Tools commands, which open the settings dialog, the project settings dialog, and
 * the plugins, render log and timeline list views through the window's tab pane. After the
 * initializers have registered everything, the constructor ties the disabled state of the
 * project-dependent commands to whether the window has a project.
 */
package com.dradara.desktop.action;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings2.ProjectSettingsDialog;
import com.dradara.desktop.settings3.SettingsDialog;

import lombok.Getter;

@Getter
public final class ToolsActions extends ActionRegistry {
    protected static final String TOOLS_PREFIX = ACTION_PREFIX + ".Tools";
    public static final String SETTINGS_OPEN_KEY = TOOLS_PREFIX + ".SettingsOpen";
    public static final String PROJECT_SETTINGS_OPEN_KEY = TOOLS_PREFIX + ".ProjectSettingsOpen";
    public static final String PLUGINS_OPEN_KEY = TOOLS_PREFIX + ".PluginsOpen";
    public static final String RENDER_LOG_OPEN_KEY = TOOLS_PREFIX + ".RenderLogOpen";
    public static final String TIMELINE_LIST_OPEN_KEY = TOOLS_PREFIX + ".TimelineListOpen";

    /**
     * "Shortcut+," maps to Ctrl+comma or Cmd+comma depending on the platform. Project settings
     * adds Alt to the same key.
     */
    private final KeyedAction actionSettingsOpen =
            registerWithShortcut(SETTINGS_OPEN_KEY,
                    (x) -> SettingsDialog.showSettings(getDradara().getStage()), "Shortcut+,");

    /**
     * Reads the project when the action fires, so the dialog always gets the project set at that
     * moment.
     */
    private final KeyedAction actionProjectSettingsOpen =
            registerWithShortcut(PROJECT_SETTINGS_OPEN_KEY,
                    (x) -> ProjectSettingsDialog.open(
                            getDradara().getStage(),
                            getDradara().projectProperty().get()), "Shortcut+Alt+,");

    /**
     * Plugins is not bound to the project property, so it stays enabled when no project is open,
     * unlike the render log and the timeline list.
     */
    private final KeyedAction actionPluginsOpen =
            register(PLUGINS_OPEN_KEY, ev -> getDradara().getTabPaneManager().getTabPaneSeed().openPluginsList());

    private final KeyedAction actionRenderLogOpen =
            register(RENDER_LOG_OPEN_KEY, ev -> getDradara().getTabPaneManager().getTabPaneSeed().openRenderLog());

    private final KeyedAction actionTimelineListOpen =
            register(TIMELINE_LIST_OPEN_KEY, ev -> getDradara().getTabPaneManager().getTabPaneSeed().openTimelineList());

    public ToolsActions(MainWindow dradara) {
        super(dradara);
        // Field initializers have already run before this constructor body, so the actions exist
        // here. While the project property is null, the three bound actions are disabled, and they
        // enable again as soon as a project is set. A bound disabledProperty cannot be set
        // directly afterwards.
        actionProjectSettingsOpen.disabledProperty().bind(dradara.projectProperty().isNull());
        actionRenderLogOpen.disabledProperty().bind(dradara.projectProperty().isNull());
        actionTimelineListOpen.disabledProperty().bind(dradara.projectProperty().isNull());
    }
}
