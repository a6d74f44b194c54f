/*
 * Shows a playback page for a Player, with a time slider over the player's period, date and time
 * fields, transport buttons, a speed badge and a volume slider. The slider and the two fields each
 * write the player's time through a listener. That listener stops idle playback, writes the time
 * with all three listeners detached, then calls refreshDisplay. refreshDisplay works the other
 * way: it clamps the player's time into the period and pushes it into the three controls with the
 * listeners detached, so the push is not read back as a user edit. It runs on each controller tick
 * and, through onRefresh, when the source or time tracker reports a change.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.PlayingTimerNode;
import com.dradara.desktop.app.MenuPage;
import com.dradara.desktop.datetime.DatePickerBox;
import com.dradara.desktop.datetime.IconButton;
import com.dradara.desktop.datetime.TimeFieldBox;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.icon.Icon;
import com.dradara.layer.Player;
import com.dradara.clip.ClipState;
import com.dradara.sensor.SourceNode;

import java.time.LocalDate;
import java.time.LocalTime;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

public class PlayerPage extends MenuPage<Node>
{
    /**
     * Vertical stack with the time slider on top and the control bar below it.
     */
    private final VBox root = new VBox();

    public static final String APP_NAME = "MixelPlayer";
    public static final String CONFIG_TIME_KEY = APP_NAME + ".ConfigTime";
    public static final String CONFIG_TIME_TITLE_KEY = CONFIG_TIME_KEY + ".title";

    private static final String START_KEY = APP_NAME + ".playback.start";
    private static final String PREV_KEY = APP_NAME + ".playback.prev";
    private static final String PLAY_KEY = APP_NAME + ".playback.play";
    private static final String PAUSE_KEY = APP_NAME + ".playback.pause";
    private static final String NEXT_KEY = APP_NAME + ".playback.next";
    private static final String END_KEY = APP_NAME + ".playback.end";
    private static final String VOLUME_KEY = APP_NAME + ".playback.volume";

    private final Slider timeSlider = new Slider();
    private final TimeFieldBox timeField = new TimeFieldBox();
    private final DatePickerBox dateField = new DatePickerBox();
    private final Label speedBadge = new Label();

    private final Player player;
    private final PlayingTimerNode controller;
    private final Player.PlayerChanger timeTracker;
    private final SourceNode.SourceChanger sourceTracker;

    /**
     * Slider values are doubles and are truncated to a long, so a slider value of 1499.7 writes
     * 1499 to the player.
     */
    private final ChangeListener<Number> numericListener = (obs, old, val) ->
    {
        // Playback is stopped before the edit is applied, except while the controller reports a
        // seek in progress.
        stopIfIdle();
        // All three listeners come off while the time is written, so a control changed during the
        // write does not start another of these listeners.
        detachListeners();
        getPlayer().getTime().set(val.longValue());
        attachListeners();
        refreshDisplay();
    };

    private final ChangeListener<LocalDate> dateListener = (obs, old, val) ->
    {
        stopIfIdle();
        detachListeners();
        // The picked date is applied in the date field's zone id, which createTimeZoneBox copies
        // from the app's selected zone.
        getPlayer().getTime().set(dateField.timeZoneIdProperty().get(), val);
        attachListeners();
        refreshDisplay();
    };

    private final ChangeListener<LocalTime> timeListener = (obs, old, val) ->
    {
        stopIfIdle();
        detachListeners();
        // Follows the same pattern as the date listener, using the time field's zone id.
        getPlayer().getTime().set(timeField.timeZoneIdProperty().get(), val);
        attachListeners();
        refreshDisplay();
    };

    public PlayerPage(ClipState player)
    {
        this.player = player;
        timeTracker = new Player.PlayerChanger(player);
        sourceTracker = player.getSource().initDefaults();
        controller = new PlayingTimerNode(player);
        // Each playback tick redraws the controls, so the slider and fields follow the timer while
        // it plays.
        controller.setOnTick(this::refreshDisplay);

        root.setPadding(new Insets(10));
        root.setSpacing(10);

        timeSlider.maxWidth(Double.MAX_VALUE);
        timeSlider.setBlockIncrement(1000D);
        timeSlider.setShowTickLabels(false);
        timeSlider.setShowTickMarks(false);
        root.getChildren().add(timeSlider);

        // The two growing spacers share spare width equally, so the transport buttons and speed
        // badge sit centred between the zone fields and the volume slider.
        Region left = new Region();
        Region right = new Region();
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);

        // 3 sections: left info | center controls | right volume
        speedBadge.getStyleClass().add("speed-badge");
        speedBadge.setStyle("-fx-font-weight: bold;");
        speedBadge.setPadding(new Insets(0, 0, 0, 6));
        // The badge is made unmanaged as well as invisible, so while hidden it leaves no gap in
        // the bar.
        speedBadge.setVisible(false);
        speedBadge.setManaged(false);

        HBox controlBar = new HBox(4,
                createTimeZoneBox(),
                left,
                buildControls(),
                speedBadge,
                right,
                buildVolumeControl()
        );
        controlBar.setAlignment(Pos.CENTER_LEFT);
        root.getChildren().add(controlBar);
    }

    private HBox createTimeZoneBox()
    {
        dateField.setMaxWidth(130);
        dateField.setPrefWidth(130);
        // The zone id is copied once when the page is built rather than bound, so a later change
        // of the selected zone does not reach these fields.
        dateField.timeZoneIdProperty().set(AppSettings.selectedZoneIdProperty().get().getId());

        timeField.setMaxWidth(80);
        timeField.setPrefWidth(80);
        timeField.timeZoneIdProperty().set(AppSettings.selectedZoneIdProperty().get().getId());
        HBox selector = new HBox(dateField, timeField);
        selector.setSpacing(10);
        return selector;
    }

    @Override
    public Node getPane()
    {
        return root;
    }

    /**
     * Returns a refresh interval of 50 ms, a tenth of the 500 ms that ProjectBrowser returns.
     */
    @Override
    protected final long refreshIntervalMillis()
    {
        return 50L;
    }

    // ── Controls ──────────────────────────────────────────────────────────────

    private HBox buildControls()
    {
        IconButton skipStart  = createPlaybackButton(Icon.SKIP_BACK.getPath(), START_KEY, e -> controller.seekStart());
        IconButton stepBack   = createPlaybackButton(Icon.STEP_BACK.getPath(), PREV_KEY, e -> controller.step(-1));
        // The toggle starts with the play icon and play tooltip, and only the playingProperty
        // listener below swaps them, so the first swap comes with the first change of that
        // property.
        IconButton playToggle = createPlaybackButton(Icon.PLAY.getPath(), PLAY_KEY, e -> controller.toggle());
        IconButton stepFwd    = createPlaybackButton(Icon.STEP_FORWARD.getPath(), NEXT_KEY, e -> controller.step(1));
        IconButton skipEnd    = createPlaybackButton(Icon.SKIP_FORWARD.getPath(), END_KEY, e -> controller.seekEnd());

        // Both icons are built once and reused, so each toggle only swaps which node is the
        // button's graphic.
        SVGPath playIcon  = createIcon(Icon.PLAY.getPath());
        SVGPath pauseIcon = createIcon(Icon.PAUSE.getPath());

        Tooltip playTooltip  = new Tooltip(translate(PLAY_KEY));
        Tooltip pauseTooltip = new Tooltip(translate(PAUSE_KEY));

        controller.playingProperty().addListener((obs, old, playing) ->
        {
            playToggle.setGraphic(playing ? pauseIcon : playIcon);
            Tooltip.install(playToggle, playing ? pauseTooltip : playTooltip);
        });

        HBox box = new HBox(4, skipStart, stepBack, playToggle, stepFwd, skipEnd);
        return box;
    }

    // ── Volume ────────────────────────────────────────────────────────────────

    private HBox buildVolumeControl()
    {

        // The slider spans 0 to 2 and is bound both ways to the app's preview volume, so moving it
        // updates the setting and a change to the setting elsewhere moves it; a block increment of
        // 0.1 gives 20 keyboard steps across the range.
        Slider slider = new Slider(0, 2, AppSettings.previewVolumeProperty().get());
        slider.setPrefWidth(100);
        slider.setMaxWidth(100);
        slider.setBlockIncrement(0.1);
        slider.valueProperty().bindBidirectional(AppSettings.previewVolumeProperty());

        Tooltip.install(slider, new Tooltip(translate(VOLUME_KEY)));

        HBox box = new HBox(4, slider);

        return box;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private IconButton createPlaybackButton(String icon, String tooltipKey, EventHandler onAction)
    {
        // Every playback button gets the ghost style class and a tooltip whose text comes from
        // translating its key.
        IconButton button = new IconButton(icon);

        button.getStyleClass().add("button-ghost");
        button.setOnAction(onAction);
        Tooltip.install(button, new Tooltip(translate(tooltipKey)));
        return button;
    }

    /**
     * Scales the icon so its larger side fits 8 units: bounds of 24 by 16 give a scale of
     * min(8/24, 8/16) = 1/3, or about 8 by 5.3.
     */
    private static SVGPath createIcon(String content)
    {
        SVGPath icon = new SVGPath();

        icon.setContent(content);
        icon.getStyleClass().add("button-icon");
        Bounds bounds = icon.getBoundsInParent();
        double size = 8;
        double scale = Math.min(size / bounds.getWidth(), size / bounds.getHeight());
        icon.setScaleX(scale);
        icon.setScaleY(scale);
        return icon;
    }

    // ── Logic ─────────────────────────────────────────────────────────────────

    public PlayingTimerNode getController()
    {
        return controller;
    }

    /**
     * Stops playback only when a controller exists and it is not seeking.
     */
    private void stopIfIdle()
    {
        if (controller != null && !controller.isSeeking()) controller.stop();
    }

    /**
     * Removing a listener that is not registered has no effect in JavaFX, so this can run while
     * the listeners are already off.
     */
    private void detachListeners()
    {
        timeSlider.valueProperty().removeListener(numericListener);
        dateField.valueProperty().removeListener(dateListener);
        timeField.valueProperty().removeListener(timeListener);
    }

    /**
     * The listeners are first attached by refreshDisplay; until that first call, control edits do
     * not reach the player.
     */
    private void attachListeners()
    {
        timeSlider.valueProperty().addListener(numericListener);
        dateField.valueProperty().addListener(dateListener);
        timeField.valueProperty().addListener(timeListener);
    }

    /**
     * Pushes the player's clamped time into the slider and both fields, then updates the speed
     * badge; it is called from each tick, from onRefresh through runLater, and from each control
     * listener.
     */
    public void refreshDisplay()
    {
        if (updating) return; // reentrancy guard: prevent recursive calls

        updating = true;
        detachListeners();
        long startInstant = player.getPeriod().getStartTime();
        long duration = player.getPeriod().getDuration().get();
        // The slider max is the largest double below start + duration, so the end instant itself
        // is excluded; when the duration is not positive, the range collapses to the start.
        double rawEnd = duration > 0 ? Math.nextDown((double) (startInstant + duration)) : startInstant;
        // With start 1000 and duration 500, rawEnd is just under 1500.0 and the upper bound is
        // (long) 1499, so a player time of 2000 shows as 1499 and a time of 500 shows as 1000.
        long currentVal = Math.min(Math.max(player.getTime().get(), startInstant), (long) rawEnd);

        timeSlider.setMin(startInstant);
        timeSlider.setMax(rawEnd);
        timeSlider.setValue(currentVal);
        dateField.setValue(currentVal);
        timeField.setValue(currentVal);

        double speed = player.getSpeed();
        // The badge shows only when the speed differs from 1 by at least 1e-6, so tiny floating
        // error around normal speed does not display it.
        boolean visible = Math.abs(speed - 1.0) >= 1e-6;
        // A speed of 2.0 shows as ×2 and a speed of 0.5 as ×0.5, through formatSpeed.
        final String badgeText = visible ? "\u00D7" + formatSpeed(speed) : "";

        Runnable updateUi = () ->
        {
            speedBadge.setText(badgeText);
            speedBadge.setVisible(visible);
            speedBadge.setManaged(visible);
        };

        // Badge changes run inline when already on the FX thread and are otherwise queued with
        // runLater.
        if (Platform.isFxApplicationThread())
        {
            updateUi.run();
        }
        else
        {
            Platform.runLater(updateUi);
        }
        // The guard is cleared before the listeners come back, so a listener fired later can call
        // refreshDisplay again.
        updating = false;
        attachListeners();
    }
    private boolean updating;

    private static String formatSpeed(double speed)
    {
        // Whole finite numbers print without a fraction by casting to long; other values,
        // including infinities, use Double's own text.
        return speed == Math.floor(speed) && !Double.isInfinite(speed) ? String.valueOf((long) speed) : String.valueOf(speed);
    }

    @Override
    public final void onRefresh()
    {
        super.onRefresh();
        // The display is redrawn only when the source or time has changed since the last save.
        // Both trackers are saved together so that one change is not reported twice. The poll runs
        // off the FX thread, so the controls are redrawn on it.
        if (sourceTracker.hasChanged() || timeTracker.hasChanged())
        {
            sourceTracker.save();
            timeTracker.save();
            Platform.runLater(this::refreshDisplay);
        }
    }

    public Player getPlayer()
    {
        return player;
    }
}
