/*
 * Edits H.264 settings: a constant rate factor between 0 and 51 and an x264 speed preset name.
 * applyPreset copies an H.264 preset into the two controls, and buildPreset turns their values
 * into a custom preset with pixel format yuv420p.
 */
package com.dradara.desktop.export2;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.desktop.export2.VideoPreset.VideoCodec;

public final class H264OptionsPane extends CodecOptionsPane
{
	public static final String keyPrefix = "ExportDialog.h264";
	private static final String crfKey = keyPrefix + ".crf";
	private static final String x264PresetKey = keyPrefix + ".x264preset";

	private static final List<String> X264_PRESETS = List.of("ultrafast", "superfast", "veryfast", "faster", "fast", "medium", "slow", "slower", "veryslow");

	private final Spinner<Integer> crfSpinner;
	private final ComboBox<String> presetBox;

	public H264OptionsPane()
	{
		// The range is 0 to 51, and the start value 23 matches the MEDIUM preset's crf.
		crfSpinner = new Spinner<>(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 51, 23));
		crfSpinner.setEditable(true);
		crfSpinner.setPrefWidth(80);
		// There is no updating guard here, so the value changes made by applyPreset also call
		// notifyChanged.
		crfSpinner.valueProperty().addListener((obs, o, n) -> notifyChanged());

		presetBox = new ComboBox<>(FXCollections.observableArrayList(X264_PRESETS));
		presetBox.getSelectionModel().select("medium");
		presetBox.valueProperty().addListener((obs, o, n) -> notifyChanged());

		add(new Label(ExportDialogs.localize(crfKey)), 0, 0);
		add(crfSpinner, 1, 0);
		add(new Label(ExportDialogs.localize(x264PresetKey)), 2, 0);
		add(presetBox, 3, 0);
	}

	@Override
	public VideoCodec getCodec()
	{
		return VideoCodec.H264;
	}

	@Override
	public void applyPreset(VideoPreset preset)
	{
		// Presets for other codecs are ignored and leave the controls unchanged.
		if(preset.getCodec() != VideoCodec.H264)
		{
			return;
		}

		crfSpinner.getValueFactory().setValue(preset.getCrf());
		presetBox.getSelectionModel().select(preset.getX264Preset());
	}

	@Override
	public VideoPreset buildPreset()
	{
		// The pixel format is fixed; only the crf and the speed preset come from the controls.
		return new VideoPreset(
				VideoPreset.customId,
				VideoPreset.customKey,
				VideoCodec.H264,
				crfSpinner.getValue(),
				presetBox.getValue(),
				"yuv420p");
	}
}
