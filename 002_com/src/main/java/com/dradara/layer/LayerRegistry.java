package com.dradara.layer;

import java.util.HashMap;
import java.util.Map;

public class LayerRegistry {

    private final Map<String, LayerFactory> factories;

    public LayerRegistry() {
        factories = new HashMap<String, LayerFactory>();
    }

    /**
     * Зарегистрировать фабрику слоев.
     *
     * @param factory фабрика слоев.
     */
    public final void register(LayerFactory factory) {
        // A factory whose UID is already registered replaces the earlier one.
        factories.put(factory.getUid(), factory);
    }

    /**
     * Снять регистрацию фабрики из реестра.
     *
     * @param uid идентификатор фабрики.
     */
    public final void unregister(String uid) {
        factories.remove(uid);
    }

    private LayerFactory findFactory(String uid) {
        return factories.get(uid);
    }

    /**
     * Создать новый экземпляр слоя.
     *
     * @param player владелец контрола.
     * @param typeName   имя типа.
     * @return Новый экземпляр или null.
     */
    public final Layer createLayer(Player player, String typeName) {
        // The type name is looked up as a factory UID; an unknown type gives null, not an
        // exception.
        LayerFactory factory = factories.get(typeName);
        if (factory == null) {
            return null;
        }
        return factory.create(player);
    }
}
