/*
 * Builds the localized welcome window: header, application version, logo, separator, a default
 * button that closes the window, and a checkbox tied to the show-on-startup setting. Texts are
 * localized read-only properties bound to the controls. The field initializers create them after
 * super(host) returns and before buildLayout binds them. The window closes by the button or Enter,
 * by a double-click anywhere in the scene, or by an Escape press that was not already consumed.
 */
package com.dradara.desktop.core;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.devicelist.MainMenuBar;
import com.dradara.desktop.files.AppVersion;
import com.dradara.desktop.theme.SceneFactory;
import com.dradara.desktop.files2.ThreadUtils;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Welcome window shown at startup.
 */
public class WelcomeStage extends LocalizedStage {
    /**
     * Log messages from this window are recorded under the MainMenuBar logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MainMenuBar.class);
    private static final String WELCOME_IMAGE = "/images/dradara-welcome.png";
    private static final String PREFIX = "NewWelcome";

    private static final String TITLE_KEY = PREFIX + ".title";
    /**
     * Field initializer that runs after the LocalizedStage constructor and before the constructor
     * body. buildLayout therefore finds the property ready to bind.
     */
    private final ReadOnlyStringProperty titleText
            = this.localizedProperty(TITLE_KEY);

    private static final String HEADER_KEY = PREFIX + ".header";
    private final ReadOnlyStringProperty headerText
            = this.localizedProperty(HEADER_KEY);

    private static final String SHOW_ON_STARTUP_KEY = PREFIX + ".showOnStartup";
    private final ReadOnlyStringProperty showOnStartupText
            = this.localizedProperty(SHOW_ON_STARTUP_KEY);

    private static final String GET_STARTED_KEY = PREFIX + ".getStarted";
    private final ReadOnlyStringProperty getStartedText
            = this.localizedProperty(GET_STARTED_KEY);

    /**
     * Sets the control's max width to Double.MAX_VALUE so it stretches across the box, for example
     * letting the separator fill the row.
     */
    private static HBox rightAlign(Control e) {
        HBox hBox = new HBox(e);
        HBox.setHgrow(e, Priority.ALWAYS);
        hBox.setAlignment(Pos.CENTER_RIGHT);
        e.setMaxWidth(Double.MAX_VALUE);

        return hBox;
    }

    /**
     * A plain Node has no max width to set, so this variant only asks the box to give the node the
     * extra space.
     */
    private static HBox rightAlign(Node e) {
        HBox hBox = new HBox(e);
        hBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(e, Priority.ALWAYS);

        return hBox;
    }

    private void addHeader(VBox container) {
        Label header = new Label();
        header.textProperty().bind(this.headerText);
        header.getStyleClass().add("text-heading-md");
        container.getChildren().add(header);
    }

    /**
     * A null version adds no label. "1.2" becomes "v1.2", and "v1.2" is left as is.
     */
    private static void addVersion(VBox container) {
        AppVersion version = MainWindow.getVersion();

        if (version != null) {
            String versionText = version.toString();

            if (!versionText.startsWith("v")) {
                versionText = "v" + versionText;
            }

            Label versionLabel = new Label(versionText);
            versionLabel.getStyleClass().add("text-caption");
            versionLabel.setOpacity(0.7);
            container.getChildren().add(versionLabel);
        }
    }

    private static void addLogo(VBox container) {
        // getResource returns null when the image is not on the classpath, and toExternalForm
        // would then throw a NullPointerException.
        ImageView logo = new ImageView(WelcomeStage.class
                .getResource(WelcomeStage.WELCOME_IMAGE).toExternalForm());
        // Preserving the ratio scales the height in proportion to the 510-pixel width.
        logo.setFitWidth(510);
        logo.setOpacity(0.9);
        logo.setPreserveRatio(true);
        container.getChildren().add(logo);
    }

    private static void addSeparator(VBox container) {
        Separator separator = new Separator(Orientation.HORIZONTAL);
        separator.setPadding(new Insets(4));
        container.getChildren().add(rightAlign(separator));
    }

    private Button addGetStartedButton(VBox container) {
        Button getStarted = new Button();
        getStarted.textProperty().bind(this.getStartedText);
        getStarted.getStyleClass().add("button-primary");
        // As the default button it also fires on Enter, so Enter closes the window.
        getStarted.setDefaultButton(true);
        getStarted.setPadding(new Insets(12));
        getStarted.setOnAction((e) -> WelcomeStage.this.close());
        container.getChildren().add(rightAlign(getStarted));

        CheckBox showOnStartup = new CheckBox();
        showOnStartup.textProperty().bind(this.showOnStartupText);
        // Two-way binding: the box starts with the stored value, and each click writes straight
        // back to the setting, with no separate save step.
        showOnStartup.selectedProperty().bindBidirectional(
                AppSettings.showStartupMessageProperty());
        HBox checkBox = new HBox(showOnStartup);
        checkBox.setAlignment(Pos.CENTER_LEFT);
        container.getChildren().add(checkBox);

        return getStarted;
    }

    /**
     * Child order is fixed by the call order: header, version, logo, separator, button, then
     * checkbox.
     */
    private void buildLayout() {
        VBox container = new VBox();
        container.spacingProperty().set(12);
        container.setAlignment(Pos.CENTER);

        WelcomeStage.this.addHeader(container);
        WelcomeStage.addVersion(container);
        WelcomeStage.addLogo(container);
        WelcomeStage.addSeparator(container);
        Button getStarted = WelcomeStage.this.addGetStartedButton(container);

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(16, 24, 16, 24));
        root.setCenter(container);

        this.setScene(SceneFactory.create(root));
        // Called after the scene is set, so keyboard focus starts on the button.
        getStarted.requestFocus();
    }

    public WelcomeStage(MainWindow host) {
        super(host);
        this.buildLayout();
        this.titleProperty().bind(this.titleText);
        ThreadUtils.initStage(this);

        this.getScene().setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                WelcomeStage.LOG.info("Startup stage closed by double-click");
                WelcomeStage.this.close();
            }
        });

        // Ignores Escape presses that a control has already consumed.
        this.getScene().setOnKeyPressed(event -> {
            if (!event.isConsumed() && event.getCode() == KeyCode.ESCAPE) {
                WelcomeStage.LOG.info("Startup stage closed by pressing escape");
                WelcomeStage.this.close();
            }
        });

        // Keeps the window from shrinking below 450 by 450.
        this.setMinWidth(450);
        this.setMinHeight(450);
    }
}
