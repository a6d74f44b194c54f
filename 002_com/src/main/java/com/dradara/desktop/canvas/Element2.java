/*
 * Serves as the base of every canvas element. It holds the element's id, name, visibility, aspect
 * ratio, canvas position and two layouts as state objects. applyLayout runs under the element's
 * lock between two overridable hooks. It records the area offered by the parent, then computes the
 * element's own layout as the aspect-fitted size centred in that area. ElementState captures each
 * holder's state when constructed and adds an image slot. ElementChanges reports a change when the
 * container or any of its six per-field changes does.
 */
package com.dradara.desktop.canvas;

import java.awt.image.BufferedImage;

import org.cydebex.core.state.AspectRatio;
import org.cydebex.core.state.Id;
import org.cydebex.core.state.Layout;
import org.cydebex.core.state.Point;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;
import org.cydebex.core.state.StringState;
import org.cydebex.core.state.Visible;

public abstract class Element2 extends StateGroup {

	/**
	 * Guards applyLayout, so both hooks and both layout updates happen as one step for any thread
	 * holding this lock.
	 */
	protected final Object lock = new Object();
	private final Id id;
	private final StringState name;
	private final Visible visible;
	private final AspectRatio aspectRatio;
	private final Point positionInCanvas;
	private final Layout layoutInParent;

	private final Element2 parent = null;
	private final Layout layout;

	protected Element2(String name) {
		this.id = new Id();
		this.name = new StringState(name);
		this.visible = new Visible(true);
		this.aspectRatio = new AspectRatio(0, 0, false);
		this.positionInCanvas = new Point();
		this.layoutInParent = new Layout();
		this.layout = new Layout();
	}

	public Element2 getParent() {
		return parent;
	}

	public Id getId() {
		return id;
	}

	public StringState getName() {
		return name;
	}

	/**
	 * The key joins name and id with an underscore; name "Track" with id 7 gives "Track_7".
	 */
	public String getKey() {
		return name.get() + "_" + getId().get();
	}

	public Visible getVisible() {
		return visible;
	}

	public AspectRatio getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * This value is obtained from the parent
	 */
	public Layout getLayoutInParent() {
		return layoutInParent;
	}

	/**
	 * This value is obtained from the lay-out values<br/>
	 * taking into account aspect ratio
	 */
	public Layout getLayout() {
		return layout;
	}

	public Point getPositionInCanvas() {
		return positionInCanvas;
	}

	/**
	 * Runs inside the lock, before anything is written. It does nothing unless overridden.
	 */
	protected void onBeforeLayout() {
	}

	/**
	 * Runs inside the lock, after both layouts are set.
	 */
	protected void onAfterLayout() {
	}

	/**
	 * Apply layout for that item.
	 * <p>
	 * Updates {@link #getLayoutInParent()} and {@link #getLayout()}
	 */
	public final void applyLayout(double posX, double posY, double maxWidth, double maxHeight) {
		synchronized (lock) {
			onBeforeLayout();
			// The area offered by the parent is stored unchanged, before any aspect fitting.
			getLayoutInParent().set(posX, posY, maxWidth, maxHeight);

			// center the aspect-fitted size inside the given area
			Size result = getAspectRatio().in(maxWidth, maxHeight);
			// The margins centre the fitted size in the area. For a 200x100 area and a fitted
			// 100x100 size, lm is 50 and tm is 0. The result is relative to the area: posX and
			// posY are not added.
			double lm = maxWidth / 2 - result.getWidth() / 2;
			double tm = maxHeight / 2 - result.getHeight() / 2;

			getLayout().set(lm, tm, result.getWidth(), result.getHeight());
			onAfterLayout();
		}
	}

	public final void applyLayout(Layout parentLayout) {
		applyLayout(parentLayout.getX(), parentLayout.getY(), parentLayout.getWidth(), parentLayout.getHeight());
	}

	/**
	 * Layout is skipped when the stored parent area already equals all four values, unless force
	 * is set. The return value says whether applyLayout ran. The comparison itself is made outside
	 * the lock.
	 */
	private boolean applyLayoutIfChanged(double posX, double posY, double maxWidth, double maxHeight, boolean force) {
		if (!force) {
			if (getLayoutInParent().equals(posX, posY, maxWidth, maxHeight))
				return false;
		}

		applyLayout(posX, posY, maxWidth, maxHeight);

		return true;
	}

	private boolean applyLayoutIfChanged(Layout parentLayout, boolean force) {
		return applyLayoutIfChanged(parentLayout.getX(), parentLayout.getY(), parentLayout.getWidth(),
				parentLayout.getHeight(), force);
	}

	private static BufferedImage createImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * ElementGroup.GroupChanges casts the result of this to its child-changes type, so each
	 * subclass must return a matching ElementChanges subtype.
	 */
	public abstract ElementChanges createChanges(ElementState parent);

	/**
	 * Captures the state of each holder once, at construction. The image starts null and is filled
	 * by renderers such as Document2.renderImages.
	 */
	public abstract class ElementState<P extends ElementGroup.GroupState> extends StateContainer.ContainerState {

		public final P parent;

		public final Id.IdState idState;
		public final StringState.StringStateState nameState;
		public final Visible.VisibleState visibleState;
		public final Layout.LayoutState layoutInParentState;
		public final Layout.LayoutState layoutState;
		public final Point.PointState positionState;

		private BufferedImage image;

		/**
		 * Element2.this ties each state to the enclosing element instance whose holders are read.
		 */
		protected ElementState(P owner) {
			this.parent = owner;
			this.idState = Element2.this.getId().getState();
			this.nameState = Element2.this.getName().getState();
			this.visibleState = Element2.this.getVisible().getState();
			this.layoutInParentState = Element2.this.getLayoutInParent().getState();
			this.layoutState = Element2.this.getLayout().getState();
			this.positionState = Element2.this.getPositionInCanvas().getState();
		}

		public BufferedImage getImage() {
			return image;
		}

		public void setImage(BufferedImage image) {
			this.image = image;
		}
	}

	/**
	 * The six fields are public and are assigned by subclasses after construction.
	 */
	public class ElementChanges extends StateContainer.ContainerChanges {

		public Id.IdChanges idChanges;
		public StringState.StringStateChanges nameChanges;
		public Visible.VisibleChanges visibleChanges;
		public Layout.LayoutChanges layoutInParentChanges;
		public Layout.LayoutChanges layoutChanges;
		public Point.PointChanges positionChanges;

		protected ElementChanges() {
			super(null, null);
		}

		@Override
		public boolean hasChanged() {
			// The checks short-circuit in the order listed. Every field is dereferenced until one
			// of them reports a change, so all six must be assigned before this is called.
			return super.hasChanged() //
					|| idChanges.hasChanged() //
					|| nameChanges.hasChanged() //
					|| visibleChanges.hasChanged() //
					|| layoutInParentChanges.hasChanged() //
					|| layoutChanges.hasChanged() //
					|| positionChanges.hasChanged();//
		}
	}

}
