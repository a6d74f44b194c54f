/*
 * VerticalAlign holds one vertical alignment variant (FILL, TOP, CENTER or BOTTOM), which
 * Maket.calculate reads to choose the vertical offset. A snapshot in VerticalAlignState records
 * the variant, and VerticalAlignChanges compares two snapshots by variant. JSON stores the
 * variant's name under "value". Reading an unknown name falls back to FILL.
 */
package org.cydebex.core.state.maket;

import org.cydebex.core.state.EnumValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

/**
 * Выравнивание по вертикали.
 *
 * @see HorizontalAlign
 */
public class VerticalAlign extends State {

  public static enum Variant {
    FILL, TOP, CENTER, BOTTOM
  }

  /**
   * Shortcut constants that point at the same enum constants as Variant.
   */
  public final static Variant FILL = Variant.FILL;
  public final static Variant TOP = Variant.TOP;
  public final static Variant CENTER = Variant.CENTER;
  public final static Variant BOTTOM = Variant.BOTTOM;

  public final static String KEY_VALUE = "value";

  private final EnumValue<Variant> value = new EnumValue<>(this, Variant.FILL, Variant.FILL);

  public VerticalAlign(){
    super();
  }

  public VerticalAlign(Variant value){
    // The default value is created first and then replaced by the given variant.
    this();
    set(value);
  }

  public VerticalAlign(VerticalAlign source){
    this(source.get());
  }

  public VerticalAlign(VerticalAlignState state){
    // Rebuilds an alignment from a snapshot's recorded variant.
    this(state.value);
  }

  public Variant get(){
    return value.get();
  }

  public void set(Variant value){
    this.value.set(value);
  }

  public void set(VerticalAlign source){
    this.set(source.get());
  }

  public boolean is(Variant value){
    return get() == value;
  }

  @Override
  public String toString(){
    return "VerticalAlign@" + hashCode() + "[" + get() + "]";
  }

  /* STATES *************************************************************************************/

  public class VerticalAlignState extends ItemState {
    public final Variant value;

    protected VerticalAlignState(){
      super();
      // Captures the outer alignment's variant at the moment the snapshot is made.
      value = VerticalAlign.this.get();
    }

    @Override public String toString(){
      return "VerticalAlignState[" + value + "]";
    }
  }

  public class VerticalAlignChanges extends ItemChanges {
    public final boolean changed;

    protected VerticalAlignChanges(VerticalAlignState oldState, VerticalAlignState newState){
      super(oldState, newState);
      // Reference comparison is enough because enum constants are singletons.
      changed = oldState.value != newState.value;
    }

    @Override public boolean hasChanged(){
      return super.hasChanged() || changed;
    }

  }

  @Override protected ItemState initState(){
    return new VerticalAlignState();
  }

  @Override public VerticalAlignState getState(){
    return (VerticalAlignState) super.getState();
  }

  @Override protected ItemChanges initChanges(ItemState oldState, ItemState newState){
    return new VerticalAlignChanges((VerticalAlignState) oldState, (VerticalAlignState) newState);
  }

  @Override public VerticalAlignChanges getChanges(ItemState oldState, ItemState newState){
    return (VerticalAlignChanges) super.getChanges(oldState, newState);
  }

  @Override public VerticalAlignChanges getChanges(ItemState newState){
    return (VerticalAlignChanges) super.getChanges(newState);
  }

  /* JSON ***************************************************************************************/

  @Override public JSONObject toJSON(){
    JSONObject json = super.toJSON();
    // Written as the constant's name, so the stored text matches Variant.valueOf in fromJSON.
    json.put(KEY_VALUE, get().name());
    return json;
  }

  @Override public void fromJSON(JSONObject json){
    super.fromJSON(json);
    // A missing key keeps the current variant.
    if(json.has(KEY_VALUE)){
      String name = json.getString(KEY_VALUE);
      // An unrecognised name does not fail the load; the variant becomes FILL instead.
      try{
        set(Variant.valueOf(name));
      }catch(IllegalArgumentException e){
        set(Variant.FILL);
      }
    }
  }
}
