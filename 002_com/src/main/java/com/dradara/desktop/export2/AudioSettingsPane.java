/*
 * Lets the user pick an AAC bitrate, sample rate and channel count from fixed lists, and turns the
 * current picks into a custom AudioPreset. applyPreset loads a preset into the boxes, or for a
 * stream-copy preset hides them and shows a hint instead; buildPreset reads them back. User edits
 * reach a single registered listener, while the updating flag keeps preset loading from reporting
 * itself as an edit.
 */
package com.dradara.desktop.export2;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

import com.dradara.desktop.dialogs.ExportDialogs;

public final class AudioSettingsPane extends GridPane
{
	public static final String keyPrefix = "ExportDialog.audio";
	private static final String bitrateKey = keyPrefix + ".bitrate";
	private static final String sampleRateKey = keyPrefix + ".sampleRate";
	private static final String channelsKey = keyPrefix + ".channels";
	private static final String copyHintKey = keyPrefix + ".copyHint";
	private static final String monoKey = keyPrefix + ".mono";
	private static final String stereoKey = keyPrefix + ".stereo";

	/**
	 * Values are stored as raw numbers (bits per second, hertz, channel count); the converters
	 * below change only how they are shown.
	 */
	private static final List<Integer> BITRATES = List.of(64_000, 96_000, 128_000, 192_000, 256_000, 320_000);
	private static final List<Integer> SAMPLE_RATES = List.of(22050, 44100, 48000);
	private static final List<Integer> CHANNEL_OPTIONS = List.of(1, 2);

	private final ComboBox<Integer> bitrateBox;
	private final ComboBox<Integer> sampleRateBox;
	private final ComboBox<Integer> channelsBox;
	private final Label copyHintLabel;
	private final Label bitrateLabel;
	private final Label sampleRateLabel;
	private final Label channelsLabel;
	// Suppresses change notifications while a preset is being applied
	private boolean updating;

	public interface AudioChangeListener
	{
		void changed();
	}

	/**
	 * Only one listener is kept; a later setOnFieldChanged call replaces the earlier one.
	 */
	private AudioChangeListener listener;

	public AudioSettingsPane()
	{
		setHgap(10);
		setVgap(6);

		bitrateBox = new ComboBox<>(FXCollections.observableArrayList(BITRATES));
		bitrateBox.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer v)
			{
				// Shows thousands: for example, 192000 becomes "192 kbps", and integer division
				// drops any remainder.
				return v == null ? "" : (v / 1000) + " kbps";
			}

			@Override
			public Integer fromString(String s)
			{
				// Converts text to null; the box is not made editable, so its values come only
				// from the list.
				return null;
			}
		});
		// The starting picks 192000, 48000 and 2 match the fallbacks that buildPreset uses for
		// null values.
		bitrateBox.getSelectionModel().select(Integer.valueOf(192_000));
		bitrateBox.valueProperty().addListener((obs, o, n) ->
		{
			if(!updating)
			{
				notifyChanged();
			}
		});

		sampleRateBox = new ComboBox<>(FXCollections.observableArrayList(SAMPLE_RATES));
		sampleRateBox.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer v)
			{
				return v == null ? "" : v + " Hz";
			}

			@Override
			public Integer fromString(String s)
			{
				return null;
			}
		});
		sampleRateBox.getSelectionModel().select(Integer.valueOf(48000));
		sampleRateBox.valueProperty().addListener((obs, o, n) ->
		{
			if(!updating)
			{
				notifyChanged();
			}
		});

		channelsBox = new ComboBox<>(FXCollections.observableArrayList(CHANNEL_OPTIONS));
		channelsBox.setConverter(new StringConverter<Integer>()
		{
			@Override
			public String toString(Integer v)
			{
				// A count of 1 shows the mono text, and any other count shows the stereo text.
				return v == null ? "" : ExportDialogs.localize(v == 1 ? monoKey : stereoKey);
			}

			@Override
			public Integer fromString(String s)
			{
				return null;
			}
		});
		channelsBox.getSelectionModel().select(Integer.valueOf(2));
		channelsBox.valueProperty().addListener((obs, o, n) ->
		{
			if(!updating)
			{
				notifyChanged();
			}
		});

		bitrateLabel = new Label(ExportDialogs.localize(bitrateKey));
		sampleRateLabel = new Label(ExportDialogs.localize(sampleRateKey));
		channelsLabel = new Label(ExportDialogs.localize(channelsKey));

		copyHintLabel = new Label(ExportDialogs.localize(copyHintKey));
		copyHintLabel.setWrapText(true);
		copyHintLabel.getStyleClass().add("hint");

		add(bitrateLabel, 0, 0);
		add(bitrateBox, 1, 0);
		add(sampleRateLabel, 2, 0);
		add(sampleRateBox, 3, 0);
		add(channelsLabel, 0, 1);
		add(channelsBox, 1, 1);
		// The hint spans all four columns of row 2, under the two rows of fields.
		add(copyHintLabel, 0, 2, 4, 1);
	}

	public void setOnFieldChanged(AudioChangeListener listener)
	{
		this.listener = listener;
	}

	private void notifyChanged()
	{
		if(listener != null)
		{
			listener.changed();
		}
	}

	public void applyPreset(AudioPreset preset)
	{
		// Set before any selection changes so the three value listeners skip notifyChanged; the
		// finally block clears it even if a call throws.
		updating = true;
		try
		{
			boolean isCopy = preset.isCopy();
			bitrateLabel.setVisible(!isCopy);
			// setManaged(false) also removes the node from GridPane layout, so hidden fields leave
			// no empty space.
			bitrateLabel.setManaged(!isCopy);
			bitrateBox.setVisible(!isCopy);
			bitrateBox.setManaged(!isCopy);
			sampleRateLabel.setVisible(!isCopy);
			sampleRateLabel.setManaged(!isCopy);
			sampleRateBox.setVisible(!isCopy);
			sampleRateBox.setManaged(!isCopy);
			channelsLabel.setVisible(!isCopy);
			channelsLabel.setManaged(!isCopy);
			channelsBox.setVisible(!isCopy);
			channelsBox.setManaged(!isCopy);
			copyHintLabel.setVisible(isCopy);
			copyHintLabel.setManaged(isCopy);

			// For a copy preset the hidden boxes keep their earlier values, and buildPreset would
			// still read them.
			if(!isCopy)
			{
				bitrateBox.getSelectionModel().select(Integer.valueOf(preset.getBitrate()));
				sampleRateBox.getSelectionModel().select(Integer.valueOf(preset.getSampleRate()));
				channelsBox.getSelectionModel().select(Integer.valueOf(preset.getChannels()));
			}
		}
		finally
		{
			updating = false;
		}
	}

	public AudioPreset buildPreset()
	{
		Integer bitrateVal = bitrateBox.getValue();
		Integer sampleRateVal = sampleRateBox.getValue();
		Integer channelsVal = channelsBox.getValue();

		// Always yields the custom AAC preset, even while a copy preset is applied; a null box
		// value falls back to the value that box starts with.
		return new AudioPreset(
				AudioPreset.customId,
				AudioPreset.customKey,
				AudioPreset.Codec.AAC,
				bitrateVal == null ? 192_000 : bitrateVal,
				sampleRateVal == null ? 48000 : sampleRateVal,
				channelsVal == null ? 2 : channelsVal);
	}
}
