/*
 * Builds the Appearance settings screen as four stacked sections: a grid of theme tiles, a set of
 * round accent swatches, three font-size toggle buttons and a follow-system checkbox. Clicks go
 * straight to the shared ThemeManager singleton through setTheme, setAccent and setFontChoice.
 * Each tile, swatch and button also listens to the manager's theme, accent or font-choice
 * property, so its highlight follows changes made anywhere, not only from this pane. The
 * follow-system checkbox is instead bound both ways to an AppSettings property. All visible text
 * is looked up in the Translator, using the key constants or the label keys that themes and
 * accents supply.
 */
package com.dradara.desktop.settings3;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;
import com.dradara.desktop.theme.Accent;
import com.dradara.desktop.theme.FontChoice;
import com.dradara.desktop.theme.Theme;
import com.dradara.desktop.theme.ThemeManager;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

/**
 * Settings pane "Appearance". Lets the user choose a {@link Theme}, an
 * {@link Accent} and a {@link FontChoice}, optionally following the
 * operating-system theme.
 *
 * <p>The pane is fully localised: every visible string is resolved with
 * {@link Translator#translate(String)} against the keys listed below.</p>
 *
 * <p><b>Required translator keys:</b></p>
 * <ul>
 *   <li>{@code Appearance.section.theme}</li>
 *   <li>{@code Appearance.section.accent}</li>
 *   <li>{@code Appearance.section.fontSize}</li>
 *   <li>{@code Appearance.fontSize.compact}</li>
 *   <li>{@code Appearance.fontSize.default}</li>
 *   <li>{@code Appearance.fontSize.comfort}</li>
 *   <li>{@code Appearance.followSystem}</li>
 *   <li>{@code Appearance.followSystem.tooltip}</li>
 *   <li>{@code theme.graphiteDark}</li>
 *   <li>{@code theme.studioDark}</li>
 *   <li>{@code theme.obsidian}</li>
 *   <li>{@code theme.nordPolar}</li>
 *   <li>{@code theme.ivoryLight}</li>
 *   <li>{@code theme.blushLight}</li>
 *   <li>{@code accent.blue}</li>
 *   <li>{@code accent.violet}</li>
 *   <li>{@code accent.teal}</li>
 *   <li>{@code accent.green}</li>
 *   <li>{@code accent.amber}</li>
 *   <li>{@code accent.orange}</li>
 *   <li>{@code accent.rose}</li>
 *   <li>{@code accent.pink}</li>
 * </ul>
 */
public final class AppearancePane extends VBox {

    private static final String TITLE = "Appearance";

    // -------------------------------------------------------------------
    // Translator keys used by this pane.
    // -------------------------------------------------------------------
    public static final String SECTION_THEME_KEY = "Appearance.section.theme";
    public static final String SECTION_ACCENT_KEY = "Appearance.section.accent";
    public static final String SECTION_FONT_SIZE_KEY = "Appearance.section.fontSize";
    public static final String FONT_SIZE_COMPACT_KEY = "Appearance.fontSize.compact";
    public static final String FONT_SIZE_DEFAULT_KEY = "Appearance.fontSize.default";
    public static final String FONT_SIZE_COMFORT_KEY = "Appearance.fontSize.comfort";
    public static final String FOLLOW_SYSTEM_KEY = "Appearance.followSystem";
    public static final String FOLLOW_SYSTEM_TOOLTIP_KEY = "Appearance.followSystem.tooltip";

    public static final String THEME_GRAPHITE_DARK_KEY = "theme.graphiteDark";
    public static final String THEME_STUDIO_DARK_KEY = "theme.studioDark";
    public static final String THEME_OBSIDIAN_KEY = "theme.obsidian";
    public static final String THEME_NORD_POLAR_KEY = "theme.nordPolar";
    public static final String THEME_IVORY_LIGHT_KEY = "theme.ivoryLight";
    public static final String THEME_BLUSH_LIGHT_KEY = "theme.blushLight";

    public static final String ACCENT_BLUE_KEY = "accent.blue";
    public static final String ACCENT_VIOLET_KEY = "accent.violet";
    public static final String ACCENT_TEAL_KEY = "accent.teal";
    public static final String ACCENT_GREEN_KEY = "accent.green";
    public static final String ACCENT_AMBER_KEY = "accent.amber";
    public static final String ACCENT_ORANGE_KEY = "accent.orange";
    public static final String ACCENT_ROSE_KEY = "accent.rose";
    public static final String ACCENT_PINK_KEY = "accent.pink";

    // -------------------------------------------------------------------
    // Layout constants.
    // -------------------------------------------------------------------
    private static final double THUMBNAIL_WIDTH = 140.0;
    private static final double THUMBNAIL_HEIGHT = 80.0;
    private static final double SWATCH_SIZE = 28.0;

    // -------------------------------------------------------------------
    // Instance state.
    // -------------------------------------------------------------------
    private final Translator translator = new Translator();
    /**
     * Shared singleton; every section reads its lists and current values from it and registers
     * listeners on its properties, so those listeners live as long as the manager does.
     */
    private final ThemeManager manager = ThemeManager.getInstance();

    /** Build the pane, populate controls, and wire listeners. */
    public AppearancePane() {
        // Puts 24 px between the four sections, which are added in the order theme, accent, font
        // size, follow system.
        super(24);
        setPadding(new Insets(24));
        setFillWidth(true);

        getChildren().addAll(
                buildThemeSection(),
                buildAccentSection(),
                buildFontSizeSection(),
                buildFollowSystemSection()
        );
    }

    // ===================================================================
    // Section: Theme
    // ===================================================================

    private VBox buildThemeSection() {
        VBox section = new VBox(8);
        section.setFillWidth(true);

        Label heading = new Label(translator.translate(SECTION_THEME_KEY));
        heading.getStyleClass().add("text-label");

        VBox grid = buildThemeGrid();
        section.getChildren().addAll(heading, grid);
        return section;
    }

    /**
     * Lays the themes out three per row: a new HBox starts whenever the running count is a
     * multiple of three, so 7 themes give rows of 3, 3 and 1 tiles.
     */
    private VBox buildThemeGrid() {
        VBox grid = new VBox(12);
        HBox row = null;
        int column = 0;
        for (Theme theme : manager.getAvailableThemes()) {
            // The first pass always enters this branch because column starts at 0, so row is
            // assigned before it is used below.
            if (column % 3 == 0) {
                row = new HBox(12);
                row.setAlignment(Pos.TOP_LEFT);
                grid.getChildren().add(row);
            }
            row.getChildren().add(buildThemeTile(theme));
            column++;
        }
        return grid;
    }

    private Node buildThemeTile(Theme theme) {
        StackPane thumbnail = new StackPane();
        thumbnail.setPrefSize(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        thumbnail.setMinSize(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        thumbnail.setMaxSize(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
        // Shows the theme's own background colour in a fixed 140 x 80 box; min, pref and max sizes
        // are equal so the layout cannot stretch or shrink it.
        thumbnail.setStyle("-fx-background-color: "
                + theme.getBackgroundColor()
                + ";"
                + "-fx-background-radius: 6;"
                + "-fx-border-color: -color-border-default;"
                + "-fx-border-width: 1;"
                + "-fx-border-radius: 6;");

        // Inner accent stripe
        Region stripe = new Region();
        // Colours the stripe with the accent whose id matches the theme's accent id, or with the
        // first available accent when none matches. orElse evaluates its argument eagerly, so the
        // accent list must be non-empty even when a match is found.
        String accentId = theme.getAccentId();
        String stripeColor = manager.getAvailableAccents().stream()
                .filter(accent -> accent.getId().equals(accentId))
                .findFirst()
                .orElse(manager.getAvailableAccents().get(0))
                .getColor();
        // Rounds only the bottom corners so the stripe follows the thumbnail's rounded lower edge.
        stripe.setStyle("-fx-background-color: " + stripeColor + ";"
                + "-fx-background-radius: 0 0 6 6;");
        stripe.setMaxHeight(6);
        stripe.setPrefHeight(6);
        // The max height of 6 keeps the StackPane from stretching the stripe to the full thumbnail
        // height, and the alignment pins it to the bottom.
        StackPane.setAlignment(stripe, Pos.BOTTOM_CENTER);
        thumbnail.getChildren().add(stripe);

        Label label = new Label(translator.translate(theme.getLabelKey()));
        label.getStyleClass().add("text-body");

        VBox tile = new VBox(6, thumbnail, label);
        tile.setAlignment(Pos.CENTER);
        tile.setPadding(new Insets(6));

        // Clicking only asks the manager to switch themes; the border is redrawn by the
        // themeProperty listener below, not here.
        tile.setOnMouseClicked(event -> manager.setTheme(theme.getId()));

        // Decides selection by comparing ids with the manager's current theme. The selected tile
        // gets a 2 px accent-coloured border and every other tile a 1 px transparent one.
        Runnable updateHover = () -> {
            boolean selected = theme.getId().equals(manager.getCurrentTheme().getId());
            tile.setStyle("-fx-cursor: hand;"
                    + "-fx-background-radius: 8;"
                    + "-fx-border-radius: 8;"
                    + "-fx-border-width: " + (selected ? 2 : 1) + ";"
                    + "-fx-border-color: "
                    + (selected ? "-color-accent" : "transparent")
                    + ";");
        };
        // Runs once so the tile shows the right border before any theme change occurs.
        updateHover.run();
        // Every tile registers its own listener, so a single theme change restyles all tiles,
        // clearing the old highlight and drawing the new one.
        manager.themeProperty().addListener((obs, oldVal, newVal) -> updateHover.run());

        return tile;
    }

    // ===================================================================
    // Section: Accent
    // ===================================================================

    private VBox buildAccentSection() {
        VBox section = new VBox(8);
        section.setFillWidth(true);

        Label heading = new Label(translator.translate(SECTION_ACCENT_KEY));
        heading.getStyleClass().add("text-label");

        TilePane swatches = buildAccentSwatches();
        section.getChildren().addAll(heading, swatches);
        return section;
    }

    private TilePane buildAccentSwatches() {
        // Sets 8 px horizontal and vertical gaps; prefColumns 8 asks for eight swatches per row
        // when the width allows.
        TilePane container = new TilePane(8, 8);
        container.setPrefColumns(8);
        for (Accent accent : manager.getAvailableAccents()) {
            container.getChildren().add(buildAccentSwatch(accent));
        }
        return container;
    }

    private Node buildAccentSwatch(Accent accent) {
        Region swatch = new Region();
        // Fixes the swatch at 28 px square; with the 9999 radius set below it renders as a circle.
        swatch.setMinSize(SWATCH_SIZE, SWATCH_SIZE);
        swatch.setMaxSize(SWATCH_SIZE, SWATCH_SIZE);
        Tooltip.install(swatch, new Tooltip(translator.translate(accent.getLabelKey())));

        StackPane container = new StackPane(swatch);
        // The 2 px padding leaves room between the swatch and the container's selection ring.
        container.setPadding(new Insets(2));
        container.setOnMouseClicked(event -> manager.setAccent(accent.getId()));

        // The swatch fill never depends on selection; only the container border does: 2 px in the
        // primary text colour for the current accent, 0 px for the others.
        Runnable updateStyle = () -> {
            boolean selected = accent.getId().equals(manager.getCurrentAccent().getId());
            swatch.setStyle("-fx-background-color: "
                    + accent.getColor()
                    + ";"
                    + "-fx-background-radius: 9999;");
            container.setStyle("-fx-cursor: hand;"
                    + "-fx-background-radius: 9999;"
                    + "-fx-border-radius: 9999;"
                    + "-fx-border-width: " + (selected ? 2 : 0) + ";"
                    + "-fx-border-color: "
                    + (selected ? "-color-text-primary" : "transparent")
                    + ";");
        };
        updateStyle.run();
        // Each swatch listens to the manager, so picking any accent, here or elsewhere, moves the
        // ring to it.
        manager.accentProperty().addListener((obs, oldVal, newVal) -> updateStyle.run());

        return container;
    }

    // ===================================================================
    // Section: Font size
    // ===================================================================

    private VBox buildFontSizeSection() {
        VBox section = new VBox(8);
        section.setFillWidth(true);

        Label heading = new Label(translator.translate(SECTION_FONT_SIZE_KEY));
        heading.getStyleClass().add("text-label");

        HBox buttons = buildFontSizeRow();
        section.getChildren().addAll(heading, buttons);
        return section;
    }

    private HBox buildFontSizeRow() {
        // The group makes the three buttons mutually exclusive.
        ToggleGroup group = new ToggleGroup();
        HBox row = new HBox(8,
                createFontSizeButton(group, FontChoice.COMPACT, FONT_SIZE_COMPACT_KEY),
                createFontSizeButton(group, FontChoice.DEFAULT, FONT_SIZE_DEFAULT_KEY),
                createFontSizeButton(group, FontChoice.COMFORT, FONT_SIZE_COMFORT_KEY));
        return row;
    }

    private ToggleButton createFontSizeButton(ToggleGroup group,
                                              FontChoice choice,
                                              String labelKey) {
        ToggleButton button = new ToggleButton(translator.translate(labelKey));
        button.setToggleGroup(group);
        button.setUserData(choice);
        // Takes the initial state from the manager; if its current choice matches none of the
        // three, no button starts selected.
        button.setSelected(manager.getCurrentFontChoice() == choice);
        button.setOnAction(event -> {
            // Clicking the already selected button of a group would unselect it; this re-selects
            // it so one size always stays chosen, and the manager is not called.
            if (!button.isSelected()) {
                // Keep the current choice selected.
                button.setSelected(true);
                return;
            }
            // Only a real selection reaches the manager. Each button's listener then sets its
            // selected state to whether the new choice is its own, so all three stay in step.
            manager.setFontChoice(choice);
        });
        // Reflect external font-choice changes.
        manager.fontChoiceProperty().addListener(
                (o, oldVal, newVal) -> button.setSelected(newVal == choice));
        return button;
    }

    // ===================================================================
    // Section: Follow system
    // ===================================================================

    private HBox buildFollowSystemSection() {
        CheckBox checkbox = new CheckBox(translator.translate(FOLLOW_SYSTEM_KEY));
        // bindBidirectional first copies the AppSettings value into the checkbox, so the stored
        // setting wins at construction; after that, either side updates the other.
        checkbox.selectedProperty().bindBidirectional(
                AppSettings.themeFollowSystemProperty());
        Tooltip.install(checkbox,
                new Tooltip(translator.translate(FOLLOW_SYSTEM_TOOLTIP_KEY)));

        HBox row = new HBox(checkbox);
        row.setPadding(new Insets(8, 0, 0, 0));
        return row;
    }

    /**
     * Returns the accent whose id equals the given one, falling back to the first available accent
     * when none matches, e.g. for an unknown or null id.
     */
    private Accent findAccentById(String id) {
        return manager.getAvailableAccents().stream()
                .filter(accent -> accent.getId().equals(id))
                .findFirst()
                .orElse(manager.getAvailableAccents().get(0));
    }
}
