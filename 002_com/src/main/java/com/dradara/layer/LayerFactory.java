package com.dradara.layer;

/**
 * Creates layers of one type, registered in LayerRegistry under its UID.
 */
public abstract class LayerFactory {

    private final String uid;

    protected LayerFactory(String uid) {
        this.uid = uid;
    }

    /**
     * Идентификатор типа слоя, под которым фабрика регистрируется в {@link LayerRegistry}.
     */
    public String getUid() {
        return uid;
    }

    /**
     * Creates a new layer owned by the given player.
     */
    public abstract Layer create(Player player);

}
