/*
 * Edits a ClipInfo unit with its own property layout in place of the inherited one. The header
 * editors are only a size editor for the clip size, the inherited visibility headers are switched
 * off, and rebuild adds a player group after the title. syncWithUnit first cuts the parent links
 * of the mixel and of this item, then runs the inherited tree sync.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.clip.ClipState;
import com.dradara.clip.ClipInfo;
import com.dradara.desktop.editors.BooleanDisplay;
import com.dradara.desktop.editors.PeriodOption;
import com.dradara.desktop.editors.SizeEditor;
import com.dradara.desktop.editors.SpeedEditor;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.editors.ValueGroupEditor;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.layer.Mixel;

import javafx.beans.property.ReadOnlyStringProperty;

public class MixelLayer extends ContainerLayer<ClipInfo> {
    public static final String MIXEL_PROPERTY = "Properties.Mixel";
    public static final String MIXEL_TITLE_PROPERTY = MIXEL_PROPERTY + ".title";
    private ReadOnlyStringProperty titleLabel;

    public static final String MIXEL_HEADER_PLAYER_PROPERTY = MIXEL_PROPERTY + ".header.Player";
    private ReadOnlyStringProperty headerPlayer;

    public static final String MIXEL_OVERRIDE_MANUAL_PROPERTY = MIXEL_PROPERTY + ".overrideManual";
    private ReadOnlyStringProperty overrideManual;


    /**
     * Separate from the superclass field of the same name. Only createHeaders sets it, and
     * getSizeDisplay returns it.
     */
    private SizeEditor sizeDisplay;
    private PeriodOption manualPeriod;
    private SpeedEditor speedState;


    public MixelLayer(MixelTitleKeys owner, ClipInfo clipInfo) {
        super(owner, clipInfo);
    }

    public Mixel getMixel() {
        // The unit is a ClipInfo by type, so this cast throws ClassCastException when that
        // ClipInfo is not a Mixel.
        return (Mixel) getUnit();
    }


    @Override
    public ReadOnlyStringProperty titleProperty() {
        if (titleLabel == null) {
            titleLabel = localizedProperty(MIXEL_TITLE_PROPERTY);
        }
        return titleLabel;
    }

    @Override
    public SizeEditor getSizeDisplay() {
        // Null until createHeaders has run; the inherited lazy creation is not used here.
        return sizeDisplay;
    }

    @Override
    protected final ValueEditor[] createHeaders(ClipInfo clipInfo) {
        // A new SizeEditor replaces the previous one on every call. The superclass position and
        // inherited headers are not included.
        sizeDisplay = new SizeEditor(clipInfo.getSize());
        return sizeDisplay.getValues();
    }

    private void setupPlayer(ClipInfo clipInfo) {
        ClipState player = clipInfo.getPlayer();
        // The time zone is read once, when the player group is built, and passed to the manual
        // period editor.
        String zoneId = AppSettings.selectedZoneIdProperty().get().getId();

        BooleanDisplay valueOverrideEnabled = new BooleanDisplay(player.getOverrideEnabled());
        valueOverrideEnabled.setTitle(overrideManualProperty());

        manualPeriod = new PeriodOption(player.getManualPeriod(), zoneId);

        speedState = new SpeedEditor(player.getSpeedState());

        // Group order is the override toggle, then the manual period, then the speed.
        ValueEditor[] playerValues = ValueGroupEditor.concat(
                valueOverrideEnabled.getValues(),
                manualPeriod.getValues(),
                speedState.getValues()
        );
        addItemsWithHeader(playerValues, headerPlayerProperty());
    }

    private static void reset() {

    }

    private ReadOnlyStringProperty headerPlayerProperty() {
        if (headerPlayer == null) {
            headerPlayer = localizedProperty(MIXEL_HEADER_PLAYER_PROPERTY);
        }
        return headerPlayer;
    }

    private ReadOnlyStringProperty overrideManualProperty() {
        if (overrideManual == null) {
            overrideManual = localizedProperty(MIXEL_OVERRIDE_MANUAL_PROPERTY);
        }
        return overrideManual;
    }

    @Override
    protected final void rebuild(ClipInfo clipInfo) {
        // Player group is added before init, in place of the inherited visibility headers.
        addTitleItem();
        setupPlayer(clipInfo);
        init(clipInfo);
        addDefaultHeaders(clipInfo);
    }

    /**
     * Left empty so the inherited visibility group is not added. The rebuild here does not call it
     * either.
     */
    @Override
    protected final void addHeaders(ClipInfo clipInfo) {
    }


    public final void detachFromParent() {
        Mixel mixel = getMixel();
        // Clears both sides: the mixel's link in the layer model and this item's link. The
        // inherited setParent then points this item's figures and children at it again.
        mixel.setParent(null);
        this.setParent(null);
    }

    @Override
    public void syncWithUnit() {
        // The superclass constructor calls syncWithUnit, so this also runs during construction,
        // and every new MixelLayer starts without a parent.
        this.detachFromParent();
        super.syncWithUnit();
    }

}
