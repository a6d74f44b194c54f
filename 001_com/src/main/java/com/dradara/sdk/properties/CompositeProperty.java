package com.dradara.sdk.properties;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.json.JSONObject;

/**
 * Базовый класс для свойств, которые содержат набор дочерних свойств
 * и не имеют собственного значения сверх самих детей.
 * <p>
 * Дочерние свойства возвращаются из {@link #defineChildren()};
 * на них каскадируются live-биндинг, сброс snapshot'ов и JSON-сериализация.
 * </p>
 */
public abstract class CompositeProperty<S extends State.ItemState>
        extends Property<S>
        implements IPropertyContainer
{

    // ---- State трекер ----
    //
    // Родитель не имеет собственных данных.
    // Фиктивный EmptyState удовлетворяет контракту live-состояния.

    private static final class EmptyState extends StateContainer {
        /**
         * Carries no fields; it exists only so the live state can produce item and change objects.
         */
        public class EmptyItemState extends ContainerState {
        }

        public class EmptyChanges extends ContainerChanges {
            EmptyChanges(EmptyItemState c, EmptyItemState l) {
                super(c, l);
            }
        }

        @Override
        protected ItemState initState() {
            return new EmptyItemState();
        }

        @Override
        protected ItemChanges initChanges(ItemState c, ItemState l) {
            return new EmptyChanges((EmptyItemState) c, (EmptyItemState) l);
        }
    }

    private final EmptyState emptyState = new EmptyState();

    @Override
    public abstract Property[] defineChildren();

    @Override
    public State getLiveStateRaw() {
        return emptyState;
    }

    @Override
    public Context createContext() {
        return new Context();
    }

    /**
     * Контейнер: сначала биндит собственное состояние,
     * затем каскадирует live-биндинг на дочерние свойства.
     */
    @Override
    public void bindFromLive() {
        // Own state is bound before the children, as subclasses overriding bindOwnFromLive() rely
        // on.
        bindOwnFromLive();

        Property[] children = defineChildren();
        if (children == null) return;

        for (var child : children) {
            if (child == null) continue;
            child.bindFromLive();
        }
    }

    /**
     * Сбрасывает все snapshot'ы вглубь.
     */
    @Override
    public void unbindSnapshot() {
        // The own snapshot is cleared first, then each child's; a null child array or null entries
        // are skipped.
        super.unbindSnapshot();
        Property[] children = defineChildren();
        if (children == null) return;
        for (var child : children) {
            if (child == null) continue;
            child.unbindSnapshot();
        }
    }

    /**
     * Hook для композитов, держащих собственное liveState.
     * вызывается {@link #bindFromLive()} ДО каскадирования на детей.
     */
    protected void bindOwnFromLive() {
    }

    @Override
    public JSONObject toJSON(boolean full) {
        var js = new JSONObject();

        Property[] children = defineChildren();
        if (children == null) return js;

        for (var child : children) {
            if (child == null) continue;

            // Children without a name are left out of the JSON because they have no key.
            String itemName = ((IProperty) child).getName();
            if (itemName == null) continue;

            js.put(itemName, child.toJSON(full));
        }
        return js;
    }

    @Override
    public void fromJSON(JSONObject js) {
        if (js == null) return;

        Property[] children = defineChildren();
        if (children == null) return;

        // Topological sort defines propagate order.
        @SuppressWarnings("rawtypes")
        var all = new IProperty[children.length];
        System.arraycopy(children, 0, all, 0, children.length);

        // Children are restored in dependency order so a property is read after the ones it
        // depends on.
        var order = PropertyBindings.topoSort(all);

        for (var child : order) {
            String itemName = child.getName();
            // Keys missing from the JSON leave that child unchanged and fire no event.
            if (itemName == null || !js.has(itemName)) continue;
            if (!(child instanceof Property childProp)) continue;

            Object prevValue = child instanceof IPropertyItem pi ? pi.get() : null;

            childProp.fromJSON(js.getJSONObject(itemName));

            Object nowValue = child instanceof IPropertyItem pi ? pi.get() : null;
            // Fires even when the value is unchanged; non-item children report null for both
            // values.
            childProp.fireChanged(prevValue, nowValue);
        }
    }

}
