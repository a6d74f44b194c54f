package com.dradara.layer.registry;

import com.dradara.layer.LayerRegistry;

/**
 * Supplies the layer registry in use.
 */
public interface LayerFactoryProvider {
    LayerRegistry getLayerFactory();
}
