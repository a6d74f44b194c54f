/*
 * Base for the per-codec video option panes: it sets shared grid spacing and holds one change
 * listener, and each subclass names its codec, loads a VideoPreset into its controls and builds
 * one from them.
 */
package com.dradara.desktop.export2;

import javafx.scene.layout.GridPane;

import com.dradara.desktop.export2.VideoPreset.VideoCodec;

public abstract class CodecOptionsPane extends GridPane
{
	public interface CodecChangeListener
	{
		void changed();
	}

	private CodecChangeListener listener;

	protected CodecOptionsPane()
	{
		setHgap(10);
		setVgap(6);
	}

	public void setOnFieldChanged(CodecChangeListener listener)
	{
		this.listener = listener;
	}

	protected final void notifyChanged()
	{
		if(listener != null)
		{
			listener.changed();
		}
	}

	public abstract VideoCodec getCodec();

	public abstract void applyPreset(VideoPreset preset);

	public abstract VideoPreset buildPreset();
}
