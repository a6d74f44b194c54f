/*
 * Offers no settings, only a wrapped hint label, and buildPreset always returns a custom QTRLE
 * preset with pixel format rgb24. notifyChanged is never called from this pane.
 */
package com.dradara.desktop.export2;

import javafx.scene.control.Label;

import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.desktop.export2.VideoPreset.VideoCodec;

public final class QtRleOptionsPane extends CodecOptionsPane
{
	public static final String keyPrefix = "ExportDialog.qtrle";
	private static final String infoKey = keyPrefix + ".info";

	public QtRleOptionsPane()
	{
		Label info = new Label(ExportDialogs.localize(infoKey));
		info.setWrapText(true);
		info.getStyleClass().add("hint");
		add(info, 0, 0);
	}

	@Override
	public VideoCodec getCodec()
	{
		return VideoCodec.QTRLE;
	}

	@Override
	public void applyPreset(VideoPreset preset)
	{
	}

	@Override
	public VideoPreset buildPreset()
	{
		// The crf and x264 preset are unused for this codec, hence 0 and null.
		return new VideoPreset(
				VideoPreset.customId,
				VideoPreset.customKey,
				VideoCodec.QTRLE,
				0,
				null,
				"rgb24");
	}
}
