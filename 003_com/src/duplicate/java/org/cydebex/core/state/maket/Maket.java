/*
 * Holds a layout template: a design-space size (1024x1024 unless one is given) plus optional layer
 * margins, an optional layer size, and horizontal and vertical alignment, each kept as a child
 * state. calculate places the layer rectangle inside the design space from the margins and layer
 * size. It then scales and shifts that rectangle into a target size according to the two
 * alignments and returns its bounds as a Layout. Snapshots, change sets and JSON are all assembled
 * from the five children's own snapshots, changes and JSON. resizeRectangle is a separate static
 * helper that shrinks a size to fit limits while keeping its aspect ratio.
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
 * Макет. Используется для указания итоговых размеров на вывод области данных с учетом поправок.
 */
public class Maket extends StateContainer {

    /**
     * Ключ значения размеров макета. Дефолтные размеры 1024x1024.
     */
    public static final String KEY_SIZE = "size";

    /**
     * Ключ значения отступов слоя
     */
    public static final String KEY_LAYER_MARGIN = "layerMargin";
    /**
     * Ключ значения размеров слоя
     */
    public static final String KEY_LAYER_SIZE = "layerSize";
    /**
     * Ключ значения горизонтального выравнивания слоя
     */
    public static final String KEY_HORIZONTAL = "horizontal";
    /**
     * Ключ значения вертикального выравнивания слоя
     */
    public static final String KEY_VERTICAL = "vertical";

    /**
     * Дефолтные размеры макета 1024 пикселей ширина и высота.
     */
    public static final int SIZE_DEF = 1024;

    /**
     * The five parts are created once in the constructor and never replaced, so setters and
     * fromJSON change their contents in place.
     */
    private final Size mSize;
    private final LayerMargin mLayerMargin;
    private final LayerSize mLayerSize;
    private final HorizontalAlign mHorizontal;
    private final VerticalAlign mVertical;

    /**
     * The given Size becomes the design-space size. The other four parts come from the overridable
     * factory methods, and all five are then passed to addChildState. A subclass override of a
     * factory runs before that subclass's own field initializers.
     */
    public Maket(Size size) {
        mSize = size;
        mLayerMargin = instanceLayerMargin();
        mLayerSize = instanceLayerSize();
        mHorizontal = instanceHorizontal();
        mVertical = instanceVertical();

        addChildState(mSize, mLayerMargin, mLayerSize, mHorizontal, mVertical);
    }

    /**
     * Uses SIZE_DEF for both sides, giving a 1024x1024 design space.
     */
    public Maket() {
        this(new Size((double) SIZE_DEF, (double) SIZE_DEF));
    }

    /**
     * Builds a Size from the source's size, then copies the margin, layer size and both alignments
     * into the freshly created parts.
     */
    public Maket(Maket source) {
        this(new Size(source.getSize()));

        mLayerMargin.set(source.getLayerMargin());
        mLayerSize.set(source.getLayerSize());
        mHorizontal.set(source.getHorizontal());
        mVertical.set(source.getVertical());
    }

    /**
     * Subclasses can return a specialised LayerMargin here; the constructor stores whatever this
     * returns.
     */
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

    public Size getSize() {
        return mSize;
    }

    public LayerMargin getLayerMargin() {
        return mLayerMargin;
    }

    public LayerSize getLayerSize() {
        return mLayerSize;
    }

    public HorizontalAlign getHorizontal() {
        return mHorizontal;
    }

    public VerticalAlign getVertical() {
        return mVertical;
    }

    public void setHorizontal(HorizontalAlign.Variant value) {
        mHorizontal.set(value);
    }

    public void setVertical(VerticalAlign.Variant value) {
        mVertical.set(value);
    }

    public void setLayerMargin(Double left, Double top, Double right, Double bottom) {
        mLayerMargin.set(left, top, right, bottom);
    }

    public void setLayerSize(Double width, Double height) {
        mLayerSize.set(width, height);
    }

    /**
     * Изменить размеры, если они превышают заданные значения, сохраняя пропорции.
     *
     * @param doMaxW максимальная ширина
     * @param doMaxH максимальная высота
     * @param width  исходная ширина
     * @param height исходная высота
     * @return размеры с новыми ограничениями
     */
    public static Size resizeRectangle(double doMaxW, double doMaxH, double width, double height) {
        // Sizes already within both limits are returned unchanged, and nothing is ever enlarged.
        if (!(width > doMaxW) && !(height > doMaxH)) {
            return new Size(width, height);
        }

        double varW = width;
        double varH = height;

        // Width-to-height ratio. Each clamp below recomputes the other side from it, so the
        // proportions stay the same.
        double conmtur = varW / varH;

        if (varW > doMaxW) {
            varW = doMaxW;
            varH = varW / conmtur;
        }

        // The height is checked again after the width clamp, so both limits can apply. Example:
        // 3000x3000 with limits 1000x500 becomes 1000x1000 after the width clamp and then 500x500
        // here.
        if (varH > doMaxH) {
            varH = doMaxH;
            varW = varH * conmtur;
        }

        return new Size(varW, varH);
    }

    /**
     * Delegates to the snapshot overload, using the target's current state.
     */
    public Layout calculate(Size sizeTarget) {
        return calculate(sizeTarget.getState_2());
    }

    /**
     * Returns the layer's bounds in target coordinates. Without any margin or layer size it
     * returns the whole target. Otherwise it first picks a scale and offset that map the design
     * space into the target, then builds the layer rectangle in design-space units and transforms
     * it.
     */
    public Layout calculate(Size.SizeState stSizeTarget) {
        double ftScaleX;
        double ftScaleY;
        double ftGx = 0.0;
        double ftGy = 0.0;

        LayerMargin.LayerMarginState stMargin = mLayerMargin.getState_2();
        LayerSize.LayerSizeState stLayerSize = mLayerSize.getState_2();

        HorizontalAlign.Variant align = mHorizontal.get();
        VerticalAlign.Variant valign = mVertical.get();

        boolean hasMargin = (stMargin.hasLeft || stMargin.hasTop || stMargin.hasRight || stMargin.hasBottom);
        boolean hasLayerSize = (stLayerSize.hasWidth || stLayerSize.hasHeight);

        if (!hasMargin && !hasLayerSize) {
            return new Layout(0.0, 0.0, stSizeTarget.width, stSizeTarget.height);
        }

        AffineTransform trans = new AffineTransform();

        double stw = stSizeTarget.width;
        double sth = stSizeTarget.height;

        double kw = getSize().getWidth();
        double kh = getSize().getHeight();

        // With both alignments FILL, each axis is stretched on its own, so the proportions can
        // change.
        if (align == HorizontalAlign.Variant.FILL
                && valign == VerticalAlign.Variant.FILL) {
            ftScaleX = stw / kw;
            ftScaleY = sth / kh;

        } else if (align != HorizontalAlign.Variant.FILL
                && valign != VerticalAlign.Variant.FILL) {
            // With neither axis FILL, one uniform scale fits the whole design space inside the
            // target. Example: a 2048x1024 target and a 1024x1024 design space give min(2, 1) = 1.
            // With CENTER, ftGx = (2048 - 1024) / 2 = 512.
            ftScaleY = Math.min(stw / kw, sth / kh);
            ftScaleX = ftScaleY;

            double diffX = stw - kw * ftScaleX;

            // Alignments other than RIGHT or CENTER leave ftGx at 0, which pins the space to the
            // left edge.
            if (align == HorizontalAlign.Variant.RIGHT) {
                ftGx = diffX;
            } else if (align == HorizontalAlign.Variant.CENTER) {
                ftGx = diffX / 2;
            }

            double diffY = sth - kh * ftScaleY;

            if (valign == VerticalAlign.Variant.BOTTOM) {
                ftGy = diffY;
            } else if (valign == VerticalAlign.Variant.CENTER) {
                ftGy = diffY / 2;
            }

        } else {
            // With exactly one axis FILL, that axis sets the uniform scale, and the space is
            // positioned along the other axis only.
            boolean bHor = align == HorizontalAlign.Variant.FILL;
            double kDif = bHor ? stw / kw : sth / kh;

            ftScaleX = kDif;
            ftScaleY = kDif;

            if (bHor) {
                double diff = sth - kh * ftScaleY;

                if (valign == VerticalAlign.Variant.BOTTOM) {
                    ftGy = diff;
                } else if (valign == VerticalAlign.Variant.CENTER) {
                    ftGy = diff / 2;
                }

            } else { // valign==FILL
                double diff = stw - kw * ftScaleX;

                if (align == HorizontalAlign.Variant.RIGHT) {
                    ftGx = diff;
                } else if (align == HorizontalAlign.Variant.CENTER) {
                    ftGx = diff / 2;
                }
            }
        }

        // Выполнить вычисление отдельных значений с учетом расчетов выше

        boolean leftHas = stMargin.hasLeft;
        boolean topHas = stMargin.hasTop;
        boolean rightHas = stMargin.hasRight;
        boolean bottomHas = stMargin.hasBottom;

        boolean widthHas = stLayerSize.hasWidth;
        boolean heightHas = stLayerSize.hasHeight;

        double leftV = stMargin.left;
        double topV = stMargin.top;
        double rightV = stMargin.right;
        double bottomV = stMargin.bottom;

        double widthV = stLayerSize.width;
        double heightV = stLayerSize.height;

        double x = 0;
        double y = 0;
        double width = 0;
        double height = 0;

        // When both left and right margins are set, they decide the width and any layer width is
        // ignored. The same rule holds for top and bottom below.
        if (leftHas && rightHas) {
            widthHas = false;
        }

        // A layer width with no horizontal margin leaves x at 0.
        if (widthHas) {
            width = widthV;
            if (leftHas) {
                x = leftV;
            } else if (rightHas) {
                // Anchors the layer to the right edge. Example: kw 1024, right 50 and width 300
                // give x = 674.
                x = kw - rightV - widthV;
            }
        } else {
            // Without a layer width, the width is whatever the margins leave. Example: kw 1024,
            // left 100 and right 200 give x 100 and width 724.
            x = leftHas ? leftV : 0.0;
            width = kw - x - (rightHas ? rightV : 0);
        }

        if (topHas && bottomHas) {
            heightHas = false;
        }

        if (heightHas) {
            height = heightV;
            if (topHas) {
                y = topV;
            } else if (bottomHas) {
                y = kh - bottomV - heightV;
            }
        } else {
            y = topHas ? topV : 0.0;
            height = kh - y - (bottomHas ? bottomV : 0);
        }

        // Translate is applied before scale, so each point maps to offset + value * scale.
        // Example: x 100 with scale 1 and ftGx 512 becomes 612.
        trans.translate(ftGx, ftGy);
        trans.scale(ftScaleX, ftScaleY);
        Shape shape = trans.createTransformedShape(
                new Rectangle2D.Double(x, y, width, height));
        // The bounds of the transformed shape become the returned Layout.
        Rectangle2D rect = shape.getBounds2D();

        return new Layout(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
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

    @Override
    protected ContainerState initState() {
        return new MaketState();
    }

    @Override
    public MaketState getState() {
        // Narrows the base snapshot to MaketState. getState_2 below returns this method's result,
        // so both names yield the same snapshot type.
        return (MaketState) super.getState_2();
    }

    @Override
    protected ItemChanges initChanges(ItemState stPrevious, ItemState stNewest) {
        // The casts rely on initState producing MaketState for this container.
        return new MaketChanges((MaketState) stPrevious, (MaketState) stNewest);
    }

    @Override
    public MaketChanges getChanges(ItemState stPrevious, ItemState stPNewest) {
        return (MaketChanges) super.getChanges(stPrevious, stPNewest);
    }

    @Override
    public JSONObject toJSON() {
        // Adds the five children as nested objects on top of the base class's JSON.
        JSONObject obj = super.toJSON();
        obj.put(KEY_SIZE, getSize().toJSON());
        obj.put(KEY_LAYER_MARGIN, getLayerMargin().toJSON());
        obj.put(KEY_LAYER_SIZE, getLayerSize().toJSON());
        obj.put(KEY_HORIZONTAL, getHorizontal().toJSON());
        obj.put(KEY_VERTICAL, getVertical().toJSON());
        return obj;
    }

    @Override
    public void fromJSON(JSONObject o) {
        // Only keys that are present are applied, and each goes into its existing child. A missing
        // key leaves that part's current value.
        super.fromJSON(o);
        if (o.has(KEY_SIZE)) {
            getSize().fromJSON(o.getJSONObject(KEY_SIZE));
        }
        if (o.has(KEY_LAYER_MARGIN)) {
            getLayerMargin().fromJSON(o.getJSONObject(KEY_LAYER_MARGIN));
        }
        if (o.has(KEY_LAYER_SIZE)) {
            getLayerSize().fromJSON(o.getJSONObject(KEY_LAYER_SIZE));
        }
        if (o.has(KEY_HORIZONTAL)) {
            getHorizontal().fromJSON(o.getJSONObject(KEY_HORIZONTAL));
        }
        if (o.has(KEY_VERTICAL)) {
            getVertical().fromJSON(o.getJSONObject(KEY_VERTICAL));
        }
    }

    @Override
    public State.ItemState getState_2() {
        return getState();
    }

    /**
     * Состояние макета.
     */
    public class MaketState extends ContainerState {

        public final Size.SizeState size;
        public final LayerMargin.LayerMarginState layerMargin;
        public final LayerSize.LayerSizeState layerSize;
        public final HorizontalAlign.HorizontalAlignState horizontal;
        public final VerticalAlign.VerticalAlignState vertical;

        /**
         * Captures each child's snapshot at the moment this container snapshot is made.
         */
        protected MaketState() {
            size = getSize().getState_2();
            layerMargin = getLayerMargin().getState_2();
            layerSize = getLayerSize().getState_2();
            horizontal = getHorizontal().getState_2();
            vertical = getVertical().getState_2();
        }
    }

    /**
     * Pairs each child's change set for two MaketState snapshots. hasChanged is true when the base
     * reports a change or any of the five children differs.
     */
    public class MaketChanges extends ContainerChanges {
        public final Size.SizeChanges size;
        public final LayerMargin.LayerMarginChanges layerMargin;
        public final LayerSize.LayerSizeChanges layerSize;
        public final HorizontalAlign.HorizontalAlignChanges horizontal;
        public final VerticalAlign.VerticalAlignChanges vertical;

        protected MaketChanges(MaketState stPrevious, MaketState stNewest) {
            super(stPrevious, stNewest);

            size = getSize().getChanges(stPrevious.size, stNewest.size);
            layerMargin = getLayerMargin().getChanges(stPrevious.layerMargin, stNewest.layerMargin);
            layerSize = getLayerSize().getChanges(stPrevious.layerSize, stNewest.layerSize);

            horizontal = getHorizontal().getChanges(stPrevious.horizontal, stNewest.horizontal);
            vertical = getVertical().getChanges(stPrevious.vertical, stNewest.vertical);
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


}
