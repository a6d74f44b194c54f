/*
 * Keeps one ImageRenderer per FileSource class and routes thumbnail requests and renderability
 * checks to the renderer registered for a source's exact runtime class, answering null or false
 * when there is none.
 */
package com.dradara.track.image;

import com.dradara.sensor.FileSource;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class RendererRegistry {
    /**
     * Registering a second renderer for the same source class replaces the first.
     */
    private final Map<Class<? extends FileSource>, ImageRenderer<? extends FileSource>> renderers = new HashMap<>();

    public final <T extends FileSource> void register(ImageRenderer<T> renderer) {
        this.renderers.put(renderer.getSourceClass(), renderer);
    }

    private <T extends FileSource> void unregister(Class<T> sourceClass) {
        this.renderers.remove(sourceClass);
    }

    @SuppressWarnings("unchecked")
    public final BufferedImage render(FileSource source) {
        if (source == null) {
            return null;
        }
        // The lookup uses the exact runtime class, so a subclass of a registered source type finds
        // no renderer.
        Class<? extends FileSource> tClass = source.getClass();
        ImageRenderer<FileSource> renderer = (ImageRenderer<FileSource>) this.renderers.get(tClass);
        if (renderer == null) {
            return null;
        }
        return renderer.createThumbnail(source);
    }

    @SuppressWarnings("unchecked")
    public final boolean accepts(FileSource source) {
        if (source == null) {
            return false;
        }
        Class<? extends FileSource> tClass = source.getClass();
        ImageRenderer<FileSource> renderer = (ImageRenderer<FileSource>) this.renderers.get(tClass);
        // A registered renderer that keeps the default isRenderable still reports false here.
        return renderer == null ? false : renderer.isRenderable(source);
    }
}
