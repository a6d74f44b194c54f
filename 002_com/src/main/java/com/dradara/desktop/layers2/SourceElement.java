/*
 * Base layer that owns a SourceSelector and ties it into the layer's state handling. The selector
 * is registered as a child state and in the "saveable" group. Each SourceState snapshots the
 * selector's state, SourceChanges compares two such snapshots, and SourceTask reads the chosen
 * source back from its own snapshot. The selector is written to and read from JSON under the
 * "source" key only when the full flag is false.
 */
package com.dradara.desktop.layers2;

import com.dradara.clip.ClipState;
import com.dradara.layer.Layer;
import com.dradara.layer.Unit;
import com.dradara.layer.VisibleUnit;
import com.dradara.sensor.SourceNode;
import com.dradara.source.time.SourceSelector;
import com.dradara.sdk.i18n.Localization;

import org.cydebex.core.state.Period;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public abstract class SourceElement extends Layer {

	public static final String SOURCE_KEY2 = "source";

	private final SourceSelector sourceSelector;

	protected SourceElement(ClipState player, String name) {
		super(player, name);

		sourceSelector = new SourceSelector(player.getProject());
		addChildState(sourceSelector);
		defineChildStateGroup("saveable", sourceSelector);
	}

	@Override
	public ClipState getPlayer() {
		return (ClipState) super.getPlayer();
	}

	public SourceSelector getSourceSelector() {
		return sourceSelector;
	}

	public SourceNode getSource() {
		return getSourceSelector().getSource();
	}

	public void setSource(SourceNode node) {
		getSourceSelector().set(node);
	}

	public void propagateSource(SourceNode node) {
		// Passes the node recursively to each child that is a SourceElement and skips other layer
		// types; an override decides for itself whether to recurse further.
		for (Layer layer : getChilds()) {
			if (layer instanceof SourceElement) {
				((SourceElement) layer).propagateSource(node);
			}
		}
	}

	protected SourceState makeDefaultName() {
		return new SourceState();
	}

	@Override
	protected State.ItemChanges initChanges(State.ItemState cstate, State.ItemState pstate) {
		return new SourceChanges((SourceState) cstate, (SourceState) pstate);
	}

	@Override
	protected VisibleUnit.VisibleUnitItem createItem(Unit.UnitChanges ch, Unit.UnitItem w) {
		return new SourceTask(ch, w);
	}

	@Override
	public SourceState getState() {
		return (SourceState) super.getState();
	}

	private SourceChanges getSourceChanges(State.ItemState cstate, State.ItemState pstate) {
		return (SourceChanges) super.getChanges(cstate, pstate);
	}

	@Override
	public State.ItemChanges getChanges(State.ItemState cstate, State.ItemState pstate) {
		return (SourceChanges) super.getChanges(cstate, pstate);
	}

	@Override
	protected State.ItemState initState() {
		// Delegating to makeDefaultName lets a subclass that overrides it supply its own state
		// type, which its initChanges then casts to.
		return this.makeDefaultName();
	}

	public class SourceChanges extends LayerChanges {

		public final SourceSelector.SourceSelectorChanges changes;

		protected SourceChanges(SourceState current, SourceState previous) {
			super(current, previous);
			// The selector's change object is built from the selector states captured in the two
			// layer snapshots.
			changes = getSourceSelector().changesOf(current.selectorState, previous.selectorState);
		}

		@Override
		public final boolean isInitial() {
			// A change of source makes the whole change set count as initial, even when the rest
			// of the layer state is unchanged.
			return super.isInitial() || changes.hasChanged();
		}

		@Override
		public boolean hasChanged() {
			return super.hasChanged() || changes.hasChanged();
		}

		private boolean isSaveableChanged() {
			return changes.hasChanged();
		}
	}

	public class SourceState extends LayerState {

		public final SourceSelector.SourceSelectorState selectorState;

		protected SourceState() {
			super();
			// The selector state is captured when this object is built, so each layer state keeps
			// the source selected at that moment.
			this.selectorState = getSourceSelector().getState();
		}
	}

	public class SourceTask extends LayerItem {

		protected SourceTask(Unit.UnitChanges ch, Unit.UnitItem w) {
			super(ch, w);

			SourceChanges chSource = (SourceChanges) ch;
			SourceState state = (SourceState) chSource.getCurrState();

			SourceTask sw = (SourceTask) w;
		}

		public SourceNode getSource() {
			// Reads the task's own state snapshot rather than the live selector, so the result is
			// the source this task was created with.
			return getState().selectorState.getSource();
		}

		@Override
		public SourceState getState() {
			return (SourceState) super.getState();
		}

		public Period getSourcePeriod() {
			return getState().playerState.period.toPeriod();
		}

	}

	@Override
	public final JSONObject toJSONWithMaket(boolean full) {
		JSONObject json = super.toJSONWithMaket(full);

		// When full is true, the selector is not written here.
		if (!full) {
			json.put(SOURCE_KEY2, getSourceSelector().toJSON());
		}

		return json;
	}

	@Override
	public final void fromJSONWithMaket(JSONObject json, boolean full) {
		super.fromJSONWithMaket(json, full);
		if (!full) {
			// JSON without the "source" key leaves the current selection as it is.
			if (json.has(SOURCE_KEY2)) {
				JSONObject jselector = json.getJSONObject(SOURCE_KEY2);
				getSourceSelector().fromJSON(jselector);
			}
		}
	}

	private static String attachChild(String name) {
		return Localization.localized(name);
	}
}
