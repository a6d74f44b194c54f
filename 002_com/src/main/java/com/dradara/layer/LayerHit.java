package com.dradara.layer;

import org.cydebex.core.state.ScalablePoint;

/**
 * Результат поиска слоя под мышью: слой, позиция мыши и результат на уровне родителя.
 */
public class LayerHit {

    /**
     * Always true, because the only constructor sets it to true.
     */
    private final boolean resolved;
    private final Layer layer;
    private final ScalablePoint mousePosition;
    /**
     * Points to the hit one level up; the chain ends at a null parent.
     */
    private final LayerHit parent;

    /**
     * The constructor is private and nothing here calls it, so instances come from outside this
     * file only by reflection.
     */
    private LayerHit(Layer layer, ScalablePoint mousePosition, LayerHit parent) {
        this.layer = layer;
        this.mousePosition = mousePosition;
        this.parent = parent;
        this.resolved = true;
    }

    /**
     * Слой, на котором найдено совпадение.
     */
    public Layer getLayer() {
        return layer;
    }

    /**
     * Позиция мыши.
     */
    public ScalablePoint getMousePosition() {
        return mousePosition;
    }

    /**
     * Результат на уровне выше.
     */
    public LayerHit getParent() {
        return parent;
    }

    private boolean isResolved() {
        return resolved;
    }
}
