/*
 * Describes an audio export setting as an immutable value: a codec, a bitrate in bits per second,
 * a sample rate in hertz and a channel count, plus an id for lookup and a key for display text.
 * Five shared instances are listed in ALL, and fromId maps a stored id back to one of them. Stream
 * copy is marked by codec COPY alone, and its numeric fields are zero.
 */
package com.dradara.desktop.export2;

import java.util.List;

public final class AudioPreset
{
	public enum Codec
	{
		COPY, AAC
	}

	public static final String keyPrefix = "ExportDialog.audioPreset.";
	public static final String copyKey = keyPrefix + "copy";
	public static final String aacLowKey = keyPrefix + "aacLow";
	public static final String aacMediumKey = keyPrefix + "aacMedium";
	public static final String aacHighKey = keyPrefix + "aacHigh";
	public static final String customKey = keyPrefix + "custom";

	public static final String copyId = "copy";
	public static final String aacLowId = "aac-low";
	public static final String aacMediumId = "aac-medium";
	public static final String aacHighId = "aac-high";
	public static final String customId = "custom";

	private final String presetId;
	private final String displayKey;
	private final Codec codec;
	private final int bitrate;
	private final int sampleRate;
	private final int channels;

	public AudioPreset(String presetId, String displayKey, Codec codec, int bitrate, int sampleRate, int channels)
	{
		this.presetId = presetId;
		this.displayKey = displayKey;
		this.codec = codec;
		this.bitrate = bitrate;
		this.sampleRate = sampleRate;
		this.channels = channels;
	}

	public String getId()
	{
		return presetId;
	}

	public String getDisplayKey()
	{
		return displayKey;
	}

	public Codec getCodec()
	{
		return codec;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public boolean isCopy()
	{
		return codec == Codec.COPY;
	}

	/**
	 * COPY's numeric fields are zero, so test isCopy before using the bitrate, sample rate or
	 * channel count.
	 */
	public static final AudioPreset COPY = new AudioPreset(copyId, copyKey, Codec.COPY, 0, 0, 0);
	public static final AudioPreset AAC_LOW = new AudioPreset(aacLowId, aacLowKey, Codec.AAC, 96_000, 44100, 2);
	public static final AudioPreset AAC_MEDIUM = new AudioPreset(aacMediumId, aacMediumKey, Codec.AAC, 192_000, 48000, 2);
	public static final AudioPreset AAC_HIGH = new AudioPreset(aacHighId, aacHighKey, Codec.AAC, 320_000, 48000, 2);
	/**
	 * CUSTOM starts with the same numbers as AAC_MEDIUM and differs only in id and key.
	 */
	public static final AudioPreset CUSTOM = new AudioPreset(customId, customKey, Codec.AAC, 192_000, 48000, 2);

	/**
	 * ALL must stay below the five constants: static fields initialise in textual order, and
	 * List.of rejects the nulls that an earlier placement would pass.
	 */
	public static final List<AudioPreset> ALL = List.of(COPY, AAC_LOW, AAC_MEDIUM, AAC_HIGH, CUSTOM);

	// Unknown ids fall back to the stream-copy preset
	public static AudioPreset fromId(String presetId)
	{
		// Scans ALL in order and compares ids exactly; a null argument matches nothing, since
		// equals(null) is false, and so also falls back to COPY.
		for(AudioPreset p : ALL)
		{
			if(p.presetId.equals(presetId))
			{
				return p;
			}
		}
		return COPY;
	}
}
