package com.dradara.desktop.ui.support;

import com.dradara.desktop.files.color.ArgbCodec;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javafx.scene.paint.Color;

public final class ColorCache
{
    /**
     * Shared half-transparent constants, created once and not taken from the cache maps.
     */
    public static final Color TRANSLUCENT_BLACK = Color.rgb(0, 0, 0, 0.5);
    public static final Color TRANSLUCENT_WHITE = Color.rgb(255, 255, 255, 0.5);

    private static Map<Integer, Color> opaqueColors = new HashMap<Integer, Color>();
    private static Map<Integer, Color> translucentColors = new HashMap<Integer, Color>();

    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    private static final Lock readLock = rwLock.readLock();
    private static final Lock writeLock = rwLock.writeLock();

    /**
     * Creates a color from ARGB integer int values. This method uses a lazy-init cache to
     * store {@link Color} instances if they do not yet exist in the cache.
     *
     * @param red   red component of ARGB, 0-255
     * @param green green component of ARGB, 0-255
     * @param blue  blue component of ARGB, 0-255
     * @param alpha alpha component of ARGB, 0-255
     * @return Color instance
     */
    private static Color colorFromArgb(int red, int green, int blue, int alpha)
    {
        int key = ArgbCodec.packArgb(alpha, red, green, blue);
        return getCachedColor(key, true);
    }

    /**
     * Creates a color from RGB integer int values. This method uses a lazy-init cache to
     * store {@link Color} instances if they do not yet exist in the cache.
     *
     * @param red   red component of RGB, 0-255
     * @param green green component of RGB, 0-255
     * @param blue  blue component of RGB, 0-255
     * @return Color instance
     */
    private static Color colorFromRgb(int red, int green, int blue)
    {
        int key = ArgbCodec.packRgb(red, green, blue);
        // The alpha byte of the packed key decides which map is used, so a key with alpha 0 is
        // treated as opaque.
        return getCachedColor(key, ArgbCodec.alpha(key) > 0);
    }

    /**
     * Creates a color from an ARGB integer value. This method uses a lazy-init cache to
     * store Color instances if they do not yet exist in the cache.
     *
     * @param key integer formatted ARGB value
     * @return Color instance
     */
    private static Color colorFromKey(Integer key)
    {
        return getCachedColor(key, ArgbCodec.alpha(key) > 0);
    }

    /**
     * Returns a cached Color for the packed ARGB value, creating and caching it if needed.
     *
     * @param alpha pass in true if the supplied hash includes alpha data
     */
    private static Color getCachedColor(Integer key, boolean alpha)
    {
        // A null key returns null before any lock is taken.
        if (key == null) return null;

        Color color;

        readLock.lock();
        try
        {
            // Opaque and translucent colors live in separate maps, so the same packed key can map
            // to two different Color instances depending on the alpha flag.
            color = (alpha) ? translucentColors.get(key) : opaqueColors.get(key);
            // Returning inside the try still runs the finally block, so the read lock is released
            // on the hit path too.
            if (color != null) return color; // Element exists, return from read-lock.
        }
        finally
        {
            readLock.unlock();
        }

        // Element does not exist, so get write lock and create it:
        writeLock.lock();
        try
        {
            // Another thread may have created the same entry between the two locks; it is
            // recreated and overwritten, which only replaces an equal color.
            if (alpha)
            {
                // Alpha is scaled from 0-255 to the 0-1 opacity Color.rgb expects, e.g. 128
                // becomes about 0.502.
                color = Color.rgb(
                        ArgbCodec.red(key),
                        ArgbCodec.green(key),
                        ArgbCodec.blue(key),
                        ArgbCodec.alpha(key) / 255.0d);
                translucentColors.put(key, color);
            }
            else
            {
                color = Color.rgb(
                        ArgbCodec.red(key),
                        ArgbCodec.green(key),
                        ArgbCodec.blue(key));
                opaqueColors.put(key, color);
            }
            return color;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * Converts a color to an integer key of the red, green, and blue components, ignoring alpha.
     */
    private static int toRgbKey(Color color)
    {
        return ArgbCodec.packRgb(
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    /**
     * Converts a color to an integer key of the alpha, red, green, and blue components.
     */
    private static int toArgbKey(Color color)
    {
        return ArgbCodec.packArgb(
                (int) (color.getOpacity() * 255),
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

    /**
     * Creates a color from an ARGB integer value with a different opacity component.
     *
     * @param key     the key of the color to be adjusted
     * @param opacity the opacity of the returned color, clamped to 0-1
     * @return Color instance with the supplied color's components and the new opacity
     */
    private static Color colorFromKeyWithOpacity(Integer key, double opacity)
    {
        if (key == null) return null;
        // Opacity is clamped because Color.rgb rejects values outside 0-1; this color is built
        // fresh and not cached.
        if (opacity > 1.0)
            opacity = 1.0;
        else if (opacity < 0)
            opacity = 0.0;

        return Color.rgb(ArgbCodec.red(key),
                ArgbCodec.green(key),
                ArgbCodec.blue(key),
                opacity);
    }

    /**
     * Creates a derivative of a color with a different opacity component.
     *
     * @param init    the input color to be kept intact
     * @param opacity the opacity of the returned color, clamped to 0-1
     * @return Color instance with the supplied color's components and the new opacity
     */
    private static Color withOpacity(Color init, double opacity)
    {
        if (init == null) return null;
        if (opacity > 1.0)
            opacity = 1.0;
        else if (opacity < 0)
            opacity = 0.0;

        // Color.color takes 0-1 components, so the source channels are reused without scaling to
        // 0-255.
        return Color.color(init.getRed(), init.getGreen(), init.getBlue(), opacity);
    }
}
