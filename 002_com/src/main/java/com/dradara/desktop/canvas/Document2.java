/*
 * Renders and tracks state for a document made of tracks. renderImages pairs each track state with
 * its live track by id, builds an ARGB image the size of that track's layout, lets every matching
 * panel build changes from its panel state, then draws each panel state's image at its layout
 * position and stores the result on the track state. DocumentState holds one TrackState per track,
 * in track order. DocumentChanges holds one TrackChanges slot per track.
 */
package com.dradara.desktop.canvas;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

import com.dradara.desktop.canvas.Mixel.MixelState;
import com.dradara.desktop.canvas.Panel.PanelState;
import com.dradara.desktop.canvas.Track.TrackChanges;
import com.dradara.desktop.canvas.Track.TrackState;

public class Document2 extends ElementGroup<Track> {

	private static Track[] newTrackArray(int itemCount) {
		return new Track[itemCount];
	}

	/**
	 * Composes the image of every track state from the images of its panel
	 * states.
	 */
	private void renderImages(MixelState mixelState) {
		// Matching is by id, not by index. A track state with no live track of the same id gets no
		// new image. If two tracks shared an id, the later match would replace the image set by
		// the earlier one.
		for (TrackState trackState : mixelState.tracksState.childStates) {
			for (Track track : this) {
				if (track.getId().get() != trackState.idState.value)
					continue;

				// Tracks whose layout size Size.isBad rejects are skipped before any image is
				// built, so their state keeps whatever image it already had.
				if (Size.isBad(trackState.layoutState.size.width, trackState.layoutState.size.height))
					continue;

				// The casts truncate fractional sizes, so a layout width of 99.7 gives a
				// 99-pixel-wide image.
				BufferedImage image = new BufferedImage(//
						(int) trackState.layoutState.size.width, //
						(int) trackState.layoutState.size.height, //
						BufferedImage.TYPE_INT_ARGB);
				Graphics2D graphics = image.createGraphics();

				// Panels are paired with panel states by id, and createChanges runs for every pair
				// before any drawing starts.
				for (PanelState panelState : trackState.layersState.childStates) {
					for (Panel panel : track.getLayers()) {
						if (panel.getId().get() != panelState.idState.value)
							continue;
						panel.createChanges(panelState);
					}
				}

				// Drawing follows the order of the panel states, so later layers paint over
				// earlier ones. Positions are truncated to int, and panel states without an image
				// are skipped.
				for (PanelState panelState : trackState.layersState.childStates) {
					if (panelState.getImage() == null)
						continue;

					graphics.drawImage(//
							panelState.getImage(), //
							(int) panelState.layoutState.position.x, //
							(int) panelState.layoutState.position.y, //
							null);
				}

				// The graphics context is released before the finished image is handed to the
				// track state.
				graphics.dispose();
				trackState.setImage(image);
			}
		}
	}

	@Override
	public StateContainer.ContainerState getState() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	private static StateContainer.ContainerState getDefaultState() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	protected State.ItemChanges initChanges(State.ItemState state, State.ItemState otherState) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * The child at index i is the i-th track's own createState, with this document state as its
	 * parent. GroupState's constructor fills the array.
	 */
	public class DocumentState extends GroupState<MixelState, TrackState> {
		protected DocumentState(MixelState parent) {
			super(parent);
		}

		private static TrackState[] createArray(int itemCount) {
			return new TrackState[itemCount];
		}

		private TrackState childState(int index) {
			return get2(index).createState(this);
		}

		@Override
		protected final TrackState createChildState(int index) {
			return get2(index).createState(this);
		}

		@Override
		protected final TrackState[] createChildArray(int itemCount) {
			return new TrackState[itemCount];
		}
	}

	/**
	 * The child-changes array is sized by the current track count, not by the snapshot it is
	 * compared with.
	 */
	public final class DocumentChanges extends GroupChanges<TrackChanges> {

		public DocumentChanges(DocumentState state) {
			super(state);
		}

		private static TrackChanges[] createArray(int itemCount) {
			return new TrackChanges[itemCount];
		}

		@Override
		protected final TrackChanges[] createChildChanges(int itemCount) {
			return new TrackChanges[itemCount];
		}
	}

	public final DocumentState newState(MixelState parent) {
		return new DocumentState(parent);
	}

	private DocumentChanges newChanges(DocumentState state) {
		return new DocumentChanges(state);
	}

	@Override
	protected final Track[] createArray(int itemCount) {
		return new Track[itemCount];
	}

	@Override
	protected State.ItemState initState() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
