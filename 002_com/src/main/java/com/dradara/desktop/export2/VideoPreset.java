/*
 * Holds an immutable video export setting: a codec, an H.264 constant rate factor, an x264 speed
 * preset and a pixel format, plus an id for lookup and a key for display text. ECO, MEDIUM and MAX
 * move from crf 28 with veryfast to crf 18 with slow, trading speed against quality. fromId maps a
 * stored id back to one of the four shared instances.
 */
package com.dradara.desktop.export2;

import java.util.List;

public final class VideoPreset
{
	public enum VideoCodec
	{
		H264, QTRLE, PRORES
	}

	public static final String keyPrefix = "ExportDialog.videoPreset.";
	public static final String ecoKey = keyPrefix + "eco";
	public static final String mediumKey = keyPrefix + "medium";
	public static final String maxKey = keyPrefix + "max";
	public static final String customKey = keyPrefix + "custom";

	public static final String ecoId = "eco";
	public static final String mediumId = "medium";
	public static final String maxId = "max";
	public static final String customId = "custom";

	private final String presetId;
	private final String displayKey;
	private final VideoCodec codec;
	/**
	 * Only meaningful for H264; the ProRes and QTRLE panes pass 0 here and null for x264Preset.
	 */
	private final int crf;
	private final String x264Preset;
	private final String pixelFormat;

	public VideoPreset(String presetId, String displayKey, VideoCodec codec, int crf, String x264Preset, String pixelFormat)
	{
		this.presetId = presetId;
		this.displayKey = displayKey;
		this.codec = codec;
		this.crf = crf;
		this.x264Preset = x264Preset;
		this.pixelFormat = pixelFormat;
	}

	public String getId()
	{
		return presetId;
	}

	public String getDisplayKey()
	{
		return displayKey;
	}

	public VideoCodec getCodec()
	{
		return codec;
	}

	public int getCrf()
	{
		return crf;
	}

	public String getX264Preset()
	{
		return x264Preset;
	}

	public String getPixelFormat()
	{
		return pixelFormat;
	}

	public static final VideoPreset ECO = new VideoPreset(ecoId, ecoKey, VideoCodec.H264, 28, "veryfast", "yuv420p");
	public static final VideoPreset MEDIUM = new VideoPreset(mediumId, mediumKey, VideoCodec.H264, 23, "medium", "yuv420p");
	public static final VideoPreset MAX = new VideoPreset(maxId, maxKey, VideoCodec.H264, 18, "slow", "yuv420p");
	/**
	 * CUSTOM starts with MEDIUM's numbers and differs only in id and key.
	 */
	public static final VideoPreset CUSTOM = new VideoPreset(customId, customKey, VideoCodec.H264, 23, "medium", "yuv420p");

	/**
	 * Must follow the constants above, since static fields initialise in textual order and List.of
	 * rejects nulls.
	 */
	public static final List<VideoPreset> ALL = List.of(ECO, MEDIUM, MAX, CUSTOM);

	// Unknown ids fall back to the medium preset
	public static VideoPreset fromId(String presetId)
	{
		// Matches ids exactly, in ALL order; a null or unknown id, for example "fast", returns
		// MEDIUM.
		for(VideoPreset p : ALL)
		{
			if(p.presetId.equals(presetId))
			{
				return p;
			}
		}
		return MEDIUM;
	}
}
