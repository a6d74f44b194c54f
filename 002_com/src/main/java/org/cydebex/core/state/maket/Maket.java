/*
 * Holds a maket definition made of its size, optional layer margins, an optional layer size and
 * horizontal and vertical alignment, kept as child states of one container, and turns them into a
 * layer rectangle inside a view. calculate first fits the maket into the view by choosing a scale
 * and an offset from the two alignments. It then places the layer in maket coordinates from the
 * margins and size, and maps that rectangle through the scale and offset. The nested state and
 * changes classes snapshot every child and compare two snapshots, and toJSON and fromJSON write
 * and read each child under its own key.
 */
package org.cydebex.core.state.maket;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.cydebex.core.state.Layout;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.json.JSONObject;

/**
 * Maket.
 */
public class Maket
        extends StateContainer {

    /**
     * Default size of maket.
     */
    public static final int SIZE_DEF = 1024;

    public static final String KEY_SIZE = "size";
    /**
     * Maket coordinates run from 0 to this width and height; calculate scales them into the view.
     */
    private final Size mSize;

    public static final String KEY_LAYER_MARGIN = "layerMargin";
    private final LayerMargin mLayerMargin;

    public static final String KEY_LAYER_SIZE = "layerSize";
    private final LayerSize mLayerSize;

    public static final String KEY_HORIZONTAL = "horizontal";
    private final HorizontalAlign mHorizontal;

    public static final String KEY_VERTICAL = "vertical";
    private final VerticalAlign mVertical;

    /**
     * Maket.
     *
     * @param size maket size.
     */
    public Maket(Size size) {
        super();
        mSize = size;
        // Children come from overridable factory methods so a subclass can supply its own types;
        // these overrides run while this constructor is still executing, before subclass field
        // initializers, so they must not read subclass fields.
        mLayerMargin = instanceLayerMargin();
        mLayerSize = instanceLayerSize();
        mHorizontal = instanceHorizontal();
        mVertical = instanceVertical();

        // Registers the five children with the container; the state and changes classes below
        // reach each of them through the getters.
        addChildState(mSize, mLayerMargin, mLayerSize, mHorizontal, mVertical);
    }

    /**
     * Maket.
     */
    public Maket() {
        this(new Size(SIZE_DEF, SIZE_DEF));
    }

    /**
     * Clone.
     *
     * @param sour source.
     */
    public Maket(Maket sour) {
        // The clone gets its own Size built from the source size, and its own freshly made
        // children that then take the source values.
        this(new Size(sour.getSize()));
        mLayerMargin.set(sour.getLayerMargin());
        mLayerSize.set(sour.getLayerSize());
        mHorizontal.set(sour.getHorizontal());
        mVertical.set(sour.getVertical());
    }

    protected LayerMargin instanceLayerMargin() {
        return new LayerMargin();
    }

    protected LayerSize instanceLayerSize() {
        return new LayerSize();
    }

    protected HorizontalAlign instanceHorizontal() {
        return new HorizontalAlign();
    }

    protected VerticalAlign instanceVertical() {
        return new VerticalAlign();
    }

    /**
     * Get property 'size'.
     */
    public Size getSize() {
        return mSize;
    }

    /**
     * Get property 'layerMargin'.
     */
    public LayerMargin getLayerMargin() {
        return mLayerMargin;
    }

    /**
     * Get property 'layerSize'.
     */
    public LayerSize getLayerSize() {
        return mLayerSize;
    }

    /**
     * Get property 'horizontal'.
     */
    public HorizontalAlign getHorizontal() {
        return mHorizontal;
    }

    /**
     * Get property 'vertical'.
     */
    public VerticalAlign getVertical() {
        return mVertical;
    }

    /**
     * Set property 'horizontal'.
     *
     * @param val new value.
     */
    public void setHorizontal(HorizontalAlign.Variant val) {
        mHorizontal.set(val);
    }

    /**
     * Set property 'vertical'.
     *
     * @param val new value.
     */
    public void setVertical(VerticalAlign.Variant val) {
        mVertical.set(val);
    }

    /**
     * Set layer margin.
     *
     * @param left   left.
     * @param top    top.
     * @param right  right.
     * @param bottom bottom.
     */
    public void setLayerMargin(Double left, Double top, Double right, Double bottom) {
        mLayerMargin.set(left, top, right, bottom);
    }

    /**
     * Set layer size.
     *
     * @param width  width.
     * @param height height.
     */
    public void setLayerSize(Double width, Double height) {
        mLayerSize.set(width, height);
    }

    /**
     * Resize rectangle.
     *
     * @param maxWidth  max width.
     * @param maxHeight max height.
     * @param width     source width.
     * @param height    source height.
     */
    public static Size resizeRectangle(double maxWidth,
                                       double maxHeight,
                                       double width,
                                       double height) {
        // A size that already fits both limits is returned unchanged; only oversized input is
        // scaled, and never upward.
        if (!(width > maxWidth || height > maxHeight)) {
            return new Size(width, height);
        }

        // The aspect ratio is kept: width is clamped first, then height is clamped if it is still
        // too tall. Example: limits 100x100 and size 200x400 give ratio 0.5, so width becomes 100
        // and height 200, then height becomes 100 and width 50.
        double ratio = width / height;
        if (width > maxWidth) {
            width = maxWidth;
            height = width / ratio;
        }
        if (height > maxHeight) {
            height = maxHeight;
            width = height * ratio;
        }
        return new Size(width, height);
    }

    /**
     * Calculate maket layout.
     * <p/>
     * Note. It is necessary to take into account that here there is sequential processing.
     * First align the content and then the layer.
     *
     * @param viewSize size of container view.
     */
    public Layout calculate(Size viewSize) {
        // Delegates with the view's current state snapshot.
        return calculate(viewSize.getState());
    }

    /**
     * Calculate maket layout.
     *
     * @param viewState state of container view.
     */
    public Layout calculate(Size.SizeState viewState) {
        LayerMargin.LayerMarginState margin = mLayerMargin.getState();
        LayerSize.LayerSizeState layerSize = mLayerSize.getState();
        HorizontalAlign.Variant horizontal = mHorizontal.get();
        VerticalAlign.Variant vertical = mVertical.get();

        boolean marginIdle = !margin.hasLeft && !margin.hasTop
                && !margin.hasRight && !margin.hasBottom;
        boolean layoutIdle = !layerSize.hasWidth && !layerSize.hasHeight;

        // With no margin edge and no layer size set, the layer fills the whole view and the
        // alignments are not applied at all.
        if (marginIdle && layoutIdle) {
            return new Layout(0, 0, viewState.width, viewState.height);
        }

        AffineTransform transform = new AffineTransform();

        double viewW = viewState.width;
        double viewH = viewState.height;

        double makW = getSize().getWidth();
        double makH = getSize().getHeight();

        double sumX;
        double sumY;
        double lenX;
        double lenY;

        // Both FILL: each axis gets its own scale, stretching the maket over the whole view with
        // no offset, so the aspect ratio can change.
        if (horizontal == HorizontalAlign.Variant.FILL && vertical == VerticalAlign.Variant.FILL) {
            sumX = viewW / makW;
            sumY = viewH / makH;

            lenX = sumX;
            lenY = sumY;

            sumX = 0;
            sumY = 0;
        } else if (horizontal != HorizontalAlign.Variant.FILL && vertical != VerticalAlign.Variant.FILL) {
            // Neither FILL: one uniform scale, the smaller axis ratio, so the whole maket fits,
            // and the alignment places the leftover space, with LEFT or TOP leaving the offset at
            // 0. Example: view 800x600 and maket 1024x1024 give scale 0.5859375, a 600x600 result
            // and 200 free across, so CENTER shifts it by 100.
            sumX = viewW / makW;
            sumY = viewH / makH;

            lenX = Math.min(sumX, sumY);
            lenY = lenX;

            // The offsets are reset before the free space is computed, so the free space is just
            // the view length minus the scaled maket length.
            sumX = 0;
            sumY = 0;

            double freeSpaceX = viewW - sumX - makW * lenX;
            if (horizontal == HorizontalAlign.Variant.RIGHT) {
                sumX = freeSpaceX;
            } else if (horizontal == HorizontalAlign.Variant.CENTER) {
                sumX = freeSpaceX / 2;
            }

            double freeSpaceY = viewH - sumY - makH * lenY;
            if (vertical == VerticalAlign.Variant.BOTTOM) {
                sumY = freeSpaceY;
            } else if (vertical == VerticalAlign.Variant.CENTER) {
                sumY = freeSpaceY / 2;
            }
        } else {
            if (horizontal == HorizontalAlign.Variant.FILL) {
                // Only horizontal FILL: the width ratio scales both axes so the maket spans the
                // view width, and the vertical alignment places it; free space goes negative when
                // the scaled maket is taller than the view, shifting it up for BOTTOM or CENTER.
                sumX = viewW / makW;
                sumY = viewH / makH;

                lenX = sumX;
                lenY = sumX;

                sumX = 0;
                sumY = 0;

                double freeSpace = viewH - sumY - makH * lenY;
                if (vertical == VerticalAlign.Variant.BOTTOM) {
                    sumY = freeSpace;
                } else if (vertical == VerticalAlign.Variant.CENTER) {
                    sumY = freeSpace / 2;
                }
            } else {
                // Only vertical FILL: the height ratio scales both axes so the maket spans the
                // view height, and the horizontal alignment places the result.
                sumX = viewW / makW;
                sumY = viewH / makH;

                lenX = sumY;
                lenY = sumY;

                sumX = 0;
                sumY = 0;

                double freeSpace = viewW - sumX - makW * lenX;
                if (horizontal == HorizontalAlign.Variant.RIGHT) {
                    sumX = freeSpace;
                } else if (horizontal == HorizontalAlign.Variant.CENTER) {
                    sumX = freeSpace / 2;
                }
            }
        }

        boolean xUseLeft = margin.hasLeft;
        boolean yUseTop = margin.hasTop;
        boolean xUseRight = margin.hasRight;
        boolean yUseBottom = margin.hasBottom;
        boolean xUseWidth = layerSize.hasWidth;
        boolean yUseHeight = layerSize.hasHeight;

        double xLeft = margin.left;
        double yTop = margin.top;
        double xRight = margin.right;
        double yBottom = margin.bottom;
        double xWidth = layerSize.width;
        double yHeight = layerSize.height;

        // layer rectangle in maket coordinates
        double layerX = 0;
        double layerY = 0;
        double dX;
        double dY;

        // When both left and right margins are set they decide the width, so an explicit layer
        // width is ignored.
        if (xUseLeft && xUseRight) {
            xUseWidth = false;
        }
        // With a width, the layer anchors to the left margin, else to the right margin, else to x
        // 0. Example: maket width 1024, width 300 and right 24 give x 700.
        if (xUseWidth) {
            dX = xWidth;
            if (xUseLeft) {
                layerX = xLeft;
            } else if (xUseRight) {
                layerX = makW - xRight - xWidth;
            }
        } else {
            // Without a width, the layer spans between the margins, a missing margin counting as
            // 0: left 100 and right 200 on width 1024 give x 100 and width 724.
            layerX = xUseLeft ? xLeft : 0;
            dX = makW - layerX - (xUseRight ? xRight : 0);
        }

        // The vertical axis follows the same rules with top, bottom and height.
        if (yUseTop && yUseBottom) {
            yUseHeight = false;
        }
        if (yUseHeight) {
            dY = yHeight;
            if (yUseTop) {
                layerY = yTop;
            } else if (yUseBottom) {
                layerY = makH - yBottom - yHeight;
            }
        } else {
            layerY = yUseTop ? yTop : 0;
            dY = makH - layerY - (yUseBottom ? yBottom : 0);
        }

        // AffineTransform applies the last concatenated operation first, so layer points are
        // scaled by lenX and lenY and then shifted by sumX and sumY into view coordinates.
        transform.translate(sumX, sumY);
        transform.scale(lenX, lenY);

        Shape shape = transform.createTransformedShape(new Rectangle2D.Double(layerX, layerY, dX, dY));
        // With only scale and translation, the bounds are the mapped rectangle itself.
        Rectangle2D loc = shape.getBounds2D();

        return new Layout(loc.getX(), loc.getY(), loc.getWidth(), loc.getHeight());
    }

    /**
     * Maket state.
     */
    public class MaketState
            extends ContainerState {

        public final Size.SizeState size;
        public final LayerMargin.LayerMarginState layerMargin;
        public final LayerSize.LayerSizeState layerSize;
        public final HorizontalAlign.HorizontalAlignState horizontal;
        public final VerticalAlign.VerticalAlignState vertical;

        /**
         * MaketState.
         */
        protected MaketState() {
            super();

            // Snapshots every child's state at the moment this maket state is constructed.
            size = getSize().getState();
            layerMargin = getLayerMargin().getState();
            layerSize = getLayerSize().getState();
            horizontal = getHorizontal().getState();
            vertical = getVertical().getState();
        }
    }

    /**
     * Maket changes.
     */
    public class MaketChanges
            extends ContainerChanges {

        public final Size.SizeChanges size;
        public final LayerMargin.LayerMarginChanges layerMargin;
        public final LayerSize.LayerSizeChanges layerSize;
        public final HorizontalAlign.HorizontalAlignChanges horizontal;
        public final VerticalAlign.VerticalAlignChanges vertical;

        /**
         * Maket changes.
         *
         * @param oldState old maket state.
         * @param newState new maket state.
         */
        protected MaketChanges(MaketState oldState, MaketState newState) {
            super(oldState, newState);

            // Each child compares its own pair of snapshots; the maket counts as changed if the
            // base class or any child reports a change.
            size = getSize().getChanges(oldState.size, newState.size);
            layerMargin = getLayerMargin().getChanges(oldState.layerMargin, newState.layerMargin);
            layerSize = getLayerSize().getChanges(oldState.layerSize, newState.layerSize);
            horizontal = getHorizontal().getChanges(oldState.horizontal, newState.horizontal);
            vertical = getVertical().getChanges(oldState.vertical, newState.vertical);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || size.hasChanged()
                    || layerMargin.hasChanged()
                    || layerSize.hasChanged()
                    || horizontal.hasChanged()
                    || vertical.hasChanged();

        }
    }

    @Override
    protected ContainerState initState() {
        // Supplies the maket-specific snapshot so the cast in getState holds.
        return new MaketState();
    }

    @Override
    public MaketState getState() {
        return (MaketState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        // Both states must be MaketState instances, or the casts throw ClassCastException.
        return new MaketChanges((MaketState) oldState, (MaketState) newState);
    }

    @Override
    public MaketChanges getChanges(ItemState oldState, ItemState newState) {
        return (MaketChanges) super.getChanges(oldState, newState);
    }

    @Override
    public JSONObject toJSON() {
        // Each child is nested as its own JSON object under its key, next to whatever the base
        // class writes.
        JSONObject json = super.toJSON();
        json.put(KEY_SIZE, getSize().toJSON());
        json.put(KEY_LAYER_MARGIN, getLayerMargin().toJSON());
        json.put(KEY_LAYER_SIZE, getLayerSize().toJSON());
        json.put(KEY_HORIZONTAL, getHorizontal().toJSON());
        json.put(KEY_VERTICAL, getVertical().toJSON());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // Absent keys leave the matching child as it was, so partial JSON only updates what it
        // contains.
        if (json.has(KEY_SIZE)) {
            getSize().fromJSON(json.getJSONObject(KEY_SIZE));
        }
        if (json.has(KEY_LAYER_MARGIN)) {
            getLayerMargin().fromJSON(json.getJSONObject(KEY_LAYER_MARGIN));
        }
        if (json.has(KEY_LAYER_SIZE)) {
            getLayerSize().fromJSON(json.getJSONObject(KEY_LAYER_SIZE));
        }
        if (json.has(KEY_HORIZONTAL)) {
            getHorizontal().fromJSON(json.getJSONObject(KEY_HORIZONTAL));
        }
        if (json.has(KEY_VERTICAL)) {
            getVertical().fromJSON(json.getJSONObject(KEY_VERTICAL));
        }
    }

    @Override
    public String toString() {
        return "Maket@" + hashCode()
                + "[size=" + getSize()
                + ",horizontal=" + getHorizontal().get()
                + ",vertical=" + getVertical().get()
                + ",margin=" + getLayerMargin()
                + ",layerSize=" + getLayerSize()
                + "]";
    }
}
