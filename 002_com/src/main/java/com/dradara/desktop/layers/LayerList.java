/*
 * Names an ArrayList of Layer objects and adds no behaviour of its own.
 */
package com.dradara.desktop.layers;

import java.util.ArrayList;

public final class LayerList extends ArrayList<Layer> {
}
