package com.dradara.a.b.preview;

import com.dradara.sensor.FileSource;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Registry that dispatches to a {@link PreviewProvider} keyed by the runtime class of the entry.
 */
public final class PreviewRegistry {

    /**
     * Keyed by the exact class a provider reports; lookups use the entry's runtime class, so a
     * subclass of a registered class finds no provider.
     */
    private final Map<Class<? extends FileSource>, PreviewProvider<? extends FileSource>> providers = new HashMap<>();

    private <S extends FileSource> void register(PreviewProvider<S> provider) {
        // A second provider for the same class replaces the first.
        providers.put(provider.getMediaClass(), provider);
    }

    private <S extends FileSource> void unregister(Class<S> mediaClass) {
        providers.remove(mediaClass);
    }

    /**
     * Render a preview through the provider declared for the entry's runtime class.
     *
     * @param entry the data entry
     * @return the preview image, or {@code null}
     */
    public final BufferedImage getPreview(FileSource entry) {
        if (entry == null) {
            return null;
        }
        // Exact-class lookup with no walk up the superclass chain.
        PreviewProvider<?> provider = providers.get(entry.getClass());
        if (provider == null) {
            return null;
        }
        // renderPreview takes no argument, so the entry itself is not passed to the provider.
        return provider.renderPreview();
    }

    /**
     * Looks up the provider for the entry's runtime class; the result is
     * currently always {@code false}.
     *
     * @param entry the data entry
     * @return {@code false}
     */
    public final boolean hasPreview(FileSource entry) {
        if (entry == null) {
            return false;
        }
        PreviewProvider<? extends FileSource> provider = providers.get(entry.getClass());
        // The looked-up provider is ignored; the result is false whether or not one is registered.
        return false;
    }
}
