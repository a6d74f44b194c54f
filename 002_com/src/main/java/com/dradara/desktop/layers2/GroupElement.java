/*
 * A layer whose source is resolved to a GPX track: an image source is swapped for a GPX source
 * found by walking up the folder tree, and rendering yields a blank transparent canvas of the
 * scaled layer size. Its state, change and task objects are the Group subclasses of the
 * SourceElement ones. They are created through initState, initChanges and createItem, which cast
 * to one another's types.
 */
package com.dradara.desktop.layers2;

import com.dradara.clip.ClipState;
import com.dradara.layer.Unit;
import com.dradara.layer.VisibleUnit;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.ImageSource;
import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.SourceNode;

import java.awt.image.BufferedImage;
import java.util.Iterator;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

public class GroupElement extends SourceElement {

	public static final String GROUP_KEY = "group";

	public GroupElement(ClipState player) {
		super(player, GROUP_KEY);
	}

	/**
	 * An image source is replaced by the first GPX source found in its folder
	 * or in the nearest ancestor folder that holds one; other sources are used as given.
	 */
	@Override
	public final void propagateSource(SourceNode node) {
		if (node instanceof ImageSource) {
			ImageSource image = (ImageSource) node;
			FolderSource folder = ((SourceNode) image).getParent();
			GpxSource nodeGPX = null;
			// The labelled break leaves both loops at the first GPX child, scanning the image's
			// own folder first and then each parent until getParent yields null.
			searchGPX: while (folder != null) {
				Iterator iterator = ((ItemContainer) folder.getChilds()).iterator();
				while (iterator.hasNext()) {
					SourceNode child = (SourceNode) iterator.next();
					if (child instanceof GpxSource) {
						nodeGPX = (GpxSource) child;
						break searchGPX;
					}
				}
				folder = ((SourceNode) folder).getParent();
			}
			// If no folder up the chain holds a GPX source, node is null here and the selector is
			// set to null.
			node = nodeGPX;
		}

		// Unlike the base method, this override does not pass the source on to child layers.
		setSource(node);
	}

	@Override
	protected final BufferedImage renderImage(LayerItem item) {
		GroupTask canvas = (GroupTask) item;
		GroupState state = (GroupState) canvas.getState();
		// The size state is scaled by the scale state, and the new image stays fully transparent
		// until something draws on it.
		Size size = state.sizeState.scale(state.scaleState);

		int width = size.getIntWidth();
		int height = size.getIntHeight();
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	protected final VisibleUnit.VisibleUnitItem createItem(Unit.UnitChanges ch, Unit.UnitItem w) {
		return new GroupTask(ch, w);
	}

	@Override
	protected final SourceState makeDefaultName() {
		return new GroupState();
	}

	@Override
	protected State.ItemChanges initChanges(State.ItemState cstate, State.ItemState pstate) {
		return new GroupChanges((GroupState) cstate, (GroupState) pstate);
	}

	@Override
	protected State.ItemState initState() {
		return this.makeDefaultName();
	}

	public final class GroupState extends SourceState {
		protected GroupState() {
			super();
		}
	}

	public final class GroupChanges extends SourceChanges {
		protected GroupChanges(GroupState current, GroupState previous) {
			super(current, previous);
		}
	}

	public final class GroupTask extends SourceTask {
		protected GroupTask(Unit.UnitChanges ch, Unit.UnitItem w) {
			super(ch, w);
		}
	}

}
