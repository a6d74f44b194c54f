/*
 * Maket maps a virtual layout of a given size onto a real size. It holds five child states: size,
 * layer margins, layer size, and horizontal and vertical alignment. calculate works in two steps.
 * First the two alignment variants give a scale and an offset. Then the margins and layer size
 * place a rectangle inside the virtual size, and the scale and offset are applied to it to give a
 * Layout. MaketState and MaketChanges snapshot and compare each child state. toJSON and fromJSON
 * nest each child under its own key.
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
 * Макет экрана, страницы или блока.
 */
public class Maket extends StateContainer {

  /**
   * Виртуальный размер макета по умолчанию.
   */
  public final static int SIZE_DEF = 1024;

  /**
   * JSON keys under which each child state is written by toJSON and read by fromJSON.
   */
  public final static String KEY_SIZE = "size";
  public final static String KEY_LAYER_MARGIN = "layerMargin";
  public final static String KEY_LAYER_SIZE = "layerSize";
  public final static String KEY_HORIZONTAL = "horizontal";
  public final static String KEY_VERTICAL = "vertical";

  /**
   * Each of these fields is fixed for the object's lifetime and is registered as a child state in
   * the constructor.
   */
  private final Size size;
  private final LayerMargin layerMargin;
  private final LayerSize layerSize;
  private final HorizontalAlign horizontal;
  private final VerticalAlign vertical;

  /**
   * Макет.
   *
   * @param size     размер
   */
  public Maket(Size size){
    this.size = size;
    // The four non-size parts come from overridable instance* factories, so a subclass can supply
    // its own types for them.
    this.layerMargin = instanceLayerMargin();
    this.layerSize = instanceLayerSize();
    this.horizontal = instanceHorizontal();
    this.vertical = instanceVertical();

    // Registers all five parts with the container, whose MaketState and MaketChanges then cover
    // them.
    addChildState(
        this.size,
        this.layerMargin,
        this.layerSize,
        this.horizontal,
        this.vertical
    );
  }

  public Maket(){
    // The default virtual size is SIZE_DEF by SIZE_DEF, that is 1024x1024.
    this(new Size(SIZE_DEF, SIZE_DEF));
  }

  /**
   * Копия макета.
   *
   * @param source копируемый макет.
   */
  public Maket(Maket source){
    // The copy gets its own child objects: size goes through the Size copy constructor, and the
    // other four receive the source's values through set.
    this(new Size(source.getSize()));
    layerMargin.set(source.getLayerMargin());
    layerSize.set(source.getLayerSize());
    horizontal.set(source.getHorizontal());
    vertical.set(source.getVertical());
  }

  protected LayerMargin instanceLayerMargin(){
    return new LayerMargin();
  }

  protected LayerSize instanceLayerSize(){
    return new LayerSize();
  }

  protected HorizontalAlign instanceHorizontal(){
    return new HorizontalAlign();
  }

  protected VerticalAlign instanceVertical(){
    return new VerticalAlign();
  }


  /**
   * Размер виртуального макета.
   *
   * @return размер.
   */
  public Size getSize(){
    return size;
  }

  /**
   * Размеры слоя от границ виртуального макета.
   *
   * @return размеры слоя.
   */
  public LayerMargin getLayerMargin(){
    return layerMargin;
  }

  /**
   * Размеры слоя.
   *
   * @return размеры слоя.
   */
  public LayerSize getLayerSize(){
    return layerSize;
  }

  /**
   * Правило выравнивания по горизонтали (X).
   *
   * @return правило выравнивания.
   */
  public HorizontalAlign getHorizontal(){
    return horizontal;
  }

  /**
   * Правило выравнивания по вертикали (Y).
   *
   * @return правило выравнивания.
   */
  public VerticalAlign getVertical(){
    return vertical;
  }

  /**
   * Выравнивание по горизонтали.
   *
   * @param align значение выравнивания.
   */
  public void setHorizontal(HorizontalAlign.Variant align){
    horizontal.set(align);
  }

  /**
   * Выравнивание по вертикали.
   *
   * @param align значение выравнивания.
   */
  public void setVertical(VerticalAlign.Variant align){
    vertical.set(align);
  }

  /**
   * Размеры слоя от границ виртуального макета.
   *
   * @param left отступ слева.
   * @param top отступ сверху.
   * @param right отступ справа.
   * @param bottom отступ снизу.
   */
  public void setLayerMargin(Double left, Double top, Double right, Double bottom){
    layerMargin.set(left, top, right, bottom);
  }

  /**
   * Размеры слоя.
   *
   * @param width ширина слоя.
   * @param height высота слоя.
   */
  public void setLayerSize(Double width, Double height){
    layerSize.set(width, height);
  }

  /**
   * Возврат с учетом максимальной пропорции.
   *
   * @param maxWidth  максимальная ширина PX.
   * @param maxHeight максимальная высота в PX.
   * @param width     ширина объекта в PX.
   * @param height    высота объекта в PX.
   * @return размеры с учетом пропорции в PX.
   */
  public static Size resizeRectangle(double maxWidth, double maxHeight, double width, double height){
    // Only shrinks, never enlarges, and keeps the ratio. For max 100x100 and 200x400: prop=0.5,
    // width is clamped to 100 giving height 200, then height is clamped to 100 giving width 50, so
    // the result is 50x100. An object already within both limits is returned at its own size.
    if(width > maxWidth || height > maxHeight){
      double prop = width / height;
      if(width > maxWidth){
        width = maxWidth;
        height = width / prop;
      }
      if(height > maxHeight){
        height = maxHeight;
        width = height * prop;
      }
      return new Size(width, height);
    }
    return new Size(width, height);
  }

  /**
   * Расчитать слой на основание макета.
   *
   * @param origin размеры оригинального макета.
   * @return слой.
   */
  public Layout calculate(Size origin){
    // Delegates using the current snapshot of the given size.
    return calculate(origin.getState());
  }

  /**
   * Расчитать слой на основание макета.
   *
   * @param origin размеры оригинального макета.
   * @return слой.
   */
  public Layout calculate(Size.SizeState origin){

    LayerMargin.LayerMarginState marginState = layerMargin.getState();
    LayerSize.LayerSizeState layerSizeState = layerSize.getState();
    HorizontalAlign.Variant horizontalState = horizontal.get();
    VerticalAlign.Variant verticalState = vertical.get();

    // With no margin side and no layer size set, the layout is the whole origin from 0,0, and
    // alignment and virtual size are ignored.
    boolean constMargin = !marginState.hasLeft && !marginState.hasTop && !marginState.hasRight && !marginState.hasBottom;
    boolean constSize = !layerSizeState.hasWidth && !layerSizeState.hasHeight;
    if(constMargin && constSize){
      return new Layout(0, 0, origin.width, origin.height);
    }

    AffineTransform transform = new AffineTransform();

    double originW = origin.width;
    double originH = origin.height;
    double maketW = getSize().getWidth();
    double maketH = getSize().getHeight();

    // масштаб и смещение по X и Y
    double sx;
    double sy;
    double tx = 0;
    double ty = 0;

    // Both axes FILL: the scales are independent, so the virtual layout is stretched to the origin
    // and its proportions may change.
    if(horizontalState == HorizontalAlign.Variant.FILL && verticalState == VerticalAlign.Variant.FILL){
      // HORIZONTAL VERTICAL = FILL
      sx = originW / maketW;
      sy = originH / maketH;
      tx = 0;
      ty = 0;
    }else{
      if(horizontalState == HorizontalAlign.Variant.FILL || verticalState == VerticalAlign.Variant.FILL){
        // One axis FILL: that axis sets a single uniform scale, and the other axis gets the
        // leftover space as offset. For example, origin 2048x1000 with virtual 1024x1024 gives
        // sx=sy=2 and ty=1000-2048=-1048, halved to -524 for CENTER.
        if(horizontalState == HorizontalAlign.Variant.FILL){
          // HORIZONTAL = FILL && VERTICAL => TOP|CENTER|BOTTOM
          sx = originW / maketW;
          sy = sx;
          ty = originH - maketH * sy;
          // BOTTOM keeps the full leftover, CENTER halves it, and TOP (the else branch) uses 0.
          if(verticalState == VerticalAlign.Variant.BOTTOM){
            // bottom default
          }else if(verticalState == VerticalAlign.Variant.CENTER){
            ty = ty / 2;
          }else{
            ty = 0;
          }
        }else{
          // HORIZONTAL => LEFT|CENTER|RIGHT && VERTICAL = FILL
          sy = originH / maketH;
          sx = sy;
          tx = originW - maketW * sx;
          // RIGHT keeps the full leftover, CENTER halves it, and LEFT (the else branch) uses 0.
          if(horizontalState == HorizontalAlign.Variant.RIGHT){
            // right default
          }else if(horizontalState == HorizontalAlign.Variant.CENTER){
            tx = tx / 2;
          }else{
            tx = 0;
          }
        }
      }else{
        // HORIZONTAL = LEFT|CENTER|RIGHT && VERTICAL => TOP|CENTER|BOTTOM
        double pw = Math.min(originW / maketW, originH / maketH);
        sx = pw;
        sy = pw;
        tx = originW - maketW * sx;
        if(horizontalState == HorizontalAlign.Variant.RIGHT){
          // right default
        }else if(horizontalState == HorizontalAlign.Variant.CENTER){
          tx = tx / 2;
        }else{
          tx = 0;
        }
        ty = originH - maketH * sy;
        if(verticalState == VerticalAlign.Variant.BOTTOM){
          // bottom default
        }else if(verticalState == VerticalAlign.Variant.CENTER){
          ty = ty / 2;
        }else{
          ty = 0;
        }
      }
    }

    // The rectangle below is built in virtual-layout units, starting from the full virtual size at
    // 0,0.
    boolean hasLeft = marginState.hasLeft;
    boolean hasTop = marginState.hasTop;
    boolean hasRight = marginState.hasRight;
    boolean hasBottom = marginState.hasBottom;

    boolean hasWidth = layerSizeState.hasWidth;
    boolean hasHeight = layerSizeState.hasHeight;

    double mLeft = marginState.left;
    double mTop = marginState.top;
    double mRight = marginState.right;
    double mBottom = marginState.bottom;

    double w = layerSizeState.width;
    double h = layerSizeState.height;

    double x = 0;
    double y = 0;
    double width = maketW;
    double height = maketH;

    // When both left and right margins are set they define the width, and any explicit layer width
    // is ignored.
    if(hasLeft && hasRight){
      hasWidth = false;
    }

    // A fixed width is anchored to the left margin, otherwise to the right one. For virtual width
    // 1024, width 200 and right 24, x=1024-24-200=800. With neither margin set, x stays 0.
    if(hasWidth){
      width = w;
      if(hasLeft){
        x = mLeft;
      }else if(hasRight){
        x = maketW - mRight - w;
      }
    }else{
      // Without a width the layer stretches from the left margin (or 0) to the right margin (or
      // the edge). For left 100 and right 50 in 1024, x=100 and width=874.
      if(hasLeft){
        x = mLeft;
      }
      width = maketW - x;

      if(hasRight){
        width -= mRight;
      }
    }

    // The vertical placement follows the same rules as the horizontal one, using top, bottom and
    // height.
    if(hasTop && hasBottom){
      hasHeight = false;
    }

    if(hasHeight){
      height = h;
      if(hasTop){
        y = mTop;
      }else if(hasBottom){
        y = maketH - mBottom - h;
      }
    }else{
      if(hasTop){
        y = mTop;
      }
      height = maketH - y;

      if(hasBottom){
        height -= mBottom;
      }
    }

    // Calling translate and then scale means each point is scaled first and then shifted: x' =
    // sx*x + tx.
    transform.translate(tx, ty);
    transform.scale(sx, sy);

    // Bounds of the transformed rectangle give the layout in origin units. In the fit example,
    // x=800 and width=200 become 800*0.5859375+100=568.75 and 117.1875.
    Shape shape = new Rectangle2D.Double(x, y, width, height);
    Shape tShape = transform.createTransformedShape(shape);
    Rectangle2D rect = tShape.getBounds2D();

    return new Layout(
        rect.getX(),
        rect.getY(),
        rect.getWidth(),
        rect.getHeight()
    );
  }

  @Override
  public String toString(){
    // Lists each part's toString, with the alignment variants shown by value.
    return "Maket@"+hashCode()+"["
        +"size="+getSize()
        +",horizontal="+getHorizontal().get()
        +",vertical="+getVertical().get()
        +",margin="+getLayerMargin()
        +",layerSize="+getLayerSize()
        +"]";
  }

  /* STATES *************************************************************************************/

  public class MaketState
      extends ContainerState {

    /**
     * Snapshot of each child's state, taken when the MaketState is constructed through the outer
     * Maket's getters.
     */
    public final Size.SizeState size;
    public final LayerMargin.LayerMarginState layerMargin;
    public final LayerSize.LayerSizeState layerSize;
    public final HorizontalAlign.HorizontalAlignState horizontal;
    public final VerticalAlign.VerticalAlignState vertical;

    protected MaketState(){
      super();
      size = getSize().getState();
      layerMargin = getLayerMargin().getState();
      layerSize = getLayerSize().getState();
      horizontal = getHorizontal().getState();
      vertical = getVertical().getState();
    }
  }

  public class MaketChanges
      extends ContainerChanges {
    public final Size.SizeChanges size;
    public final LayerMargin.LayerMarginChanges layerMargin;
    public final LayerSize.LayerSizeChanges layerSize;
    public final HorizontalAlign.HorizontalAlignChanges horizontal;
    public final VerticalAlign.VerticalAlignChanges vertical;

    /**
     * Each child compares its own pair of sub-snapshots, so a change is reported per part.
     */
    protected MaketChanges(MaketState oldState, MaketState newState){
      super(oldState, newState);
      size = getSize().getChanges(oldState.size, newState.size);
      layerMargin = getLayerMargin().getChanges(oldState.layerMargin, newState.layerMargin);
      layerSize = getLayerSize().getChanges(oldState.layerSize, newState.layerSize);
      horizontal = getHorizontal().getChanges(oldState.horizontal, newState.horizontal);
      vertical = getVertical().getChanges(oldState.vertical, newState.vertical);
    }

    @Override
    public boolean hasChanged(){
      // Reports a change if the container or any of the five parts changed.
      return super.hasChanged() || size.hasChanged() || layerMargin.hasChanged() || layerSize.hasChanged()
          || horizontal.hasChanged() || vertical.hasChanged();
    }
  }

  @Override
  protected ContainerState initState(){
    return new MaketState();
  }

  @Override
  public MaketState getState(){
    // The cast relies on initState creating a MaketState.
    return (MaketState) super.getState();
  }

  @Override
  protected ItemChanges initChanges(ItemState oldState, ItemState newState){
    // Both states are expected to be MaketState instances, as produced by initState.
    return new MaketChanges((MaketState) oldState, (MaketState) newState);
  }

  @Override
  public MaketChanges getChanges(ItemState oldState, ItemState newState){
    return (MaketChanges) super.getChanges(oldState, newState);
  }

  /* JSON ***************************************************************************************/

  @Override
  public JSONObject toJSON(){
    // Each child's JSON is nested as an object under its key, after the container's own fields.
    JSONObject json = super.toJSON();
    json.put(KEY_SIZE, getSize().toJSON());
    json.put(KEY_LAYER_MARGIN, getLayerMargin().toJSON());
    json.put(KEY_LAYER_SIZE, getLayerSize().toJSON());
    json.put(KEY_HORIZONTAL, getHorizontal().toJSON());
    json.put(KEY_VERTICAL, getVertical().toJSON());
    return json;
  }

  @Override
  public void fromJSON(JSONObject json){
    // A missing key leaves that part unchanged, so partial JSON updates only the parts it
    // contains.
    super.fromJSON(json);
    if(json.has(KEY_SIZE)){
      getSize().fromJSON(json.getJSONObject(KEY_SIZE));
    }
    if(json.has(KEY_LAYER_MARGIN)){
      getLayerMargin().fromJSON(json.getJSONObject(KEY_LAYER_MARGIN));
    }
    if(json.has(KEY_LAYER_SIZE)){
      getLayerSize().fromJSON(json.getJSONObject(KEY_LAYER_SIZE));
    }
    if(json.has(KEY_HORIZONTAL)){
      getHorizontal().fromJSON(json.getJSONObject(KEY_HORIZONTAL));
    }
    if(json.has(KEY_VERTICAL)){
      getVertical().fromJSON(json.getJSONObject(KEY_VERTICAL));
    }
  }
}
