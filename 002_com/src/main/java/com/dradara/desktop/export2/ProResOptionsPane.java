/*
 * Lets the user choose a ProRes profile and builds a custom PRORES VideoPreset whose pixel format
 * depends on that profile. The profile itself is not stored in the preset, so callers read it
 * through getProfile.
 */
package com.dradara.desktop.export2;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.desktop.export2.VideoPreset.VideoCodec;

public final class ProResOptionsPane extends CodecOptionsPane
{
	public static final String keyPrefix = "ExportDialog.prores";
	private static final String profileKey = keyPrefix + ".profile";

	/**
	 * Each constant carries the name string returned by getFfmpegName; toString returns the same
	 * string, so the combo box lists these names.
	 */
	public enum ProresProfile
	{
		PROXY("proxy"),
		LT("lt"),
		STANDARD("standard"),
		HQ("hq"),
		P4444("4444");

		private final String ffmpegName;

		ProresProfile(String ffmpegName)
		{
			this.ffmpegName = ffmpegName;
		}

		public String getFfmpegName()
		{
			return ffmpegName;
		}

		@Override
		public String toString()
		{
			return ffmpegName;
		}
	}

	private final ComboBox<ProresProfile> profileBox;

	public ProResOptionsPane()
	{
		profileBox = new ComboBox<>(FXCollections.observableArrayList(ProresProfile.values()));
		// STANDARD is selected at start, so getProfile returns it before the user makes any
		// choice.
		profileBox.getSelectionModel().select(ProresProfile.STANDARD);
		profileBox.valueProperty().addListener((obs, o, n) -> notifyChanged());

		add(new Label(ExportDialogs.localize(profileKey)), 0, 0);
		add(profileBox, 1, 0);
	}

	@Override
	public VideoCodec getCodec()
	{
		return VideoCodec.PRORES;
	}

	@Override
	public void applyPreset(VideoPreset preset)
	{
	}

	@Override
	public VideoPreset buildPreset()
	{
		// 4444 carries an alpha channel, the other profiles use 4:2:2
		String pixFmt = profileBox.getValue() == ProresProfile.P4444 ? "yuva444p10le" : "yuv422p10le";
		// A crf of 0 and a null x264 preset fill fields that only H.264 uses.
		return new VideoPreset(
				VideoPreset.customId,
				VideoPreset.customKey,
				VideoCodec.PRORES,
				0,
				null,
				pixFmt);
	}

	public ProresProfile getProfile()
	{
		return profileBox.getValue();
	}
}
