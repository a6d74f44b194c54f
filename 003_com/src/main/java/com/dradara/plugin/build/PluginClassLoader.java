package com.dradara.plugin.build;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * ClassLoader плагина: URLClassLoader над jar. Ресурсы ищутся сначала в jar плагина,
 * затем у родителя. {@link #findClass} наследуется от URLClassLoader напрямую.
 */
public final class PluginClassLoader extends URLClassLoader {

    /**
     * Class loading stays parent-first; only resource lookup is child-first.
     */
    public PluginClassLoader(URL jarUrl, ClassLoader parent) {
        super(new URL[]{jarUrl}, parent);
    }

    /**
     * Переопределяем getResource: child-first — сначала свой jar, потом
     * родительский загрузчик.
     */
    @Override
    public final URL getResource(String name) {
        // Resources of the plugin jar win over a parent resource with the same name.
        URL found = findResource(name);
        if (found != null) {
            return found;
        }
        // Falls back to the normal parent-first lookup, which may search this jar again and find
        // nothing.
        return super.getResource(name);
    }

    /**
     * getResources — сначала ресурсы своего jar, затем родительские.
     * Дублирующиеся URL отбрасываем.
     */
    @Override
    public final Enumeration<URL> getResources(String name) throws IOException {
        List<URL> found = new ArrayList<>();
        // Own jar first, then parent, so the first element matches what getResource returns.
        for (Enumeration<URL> e = findResources(name); e.hasMoreElements(); ) {
            found.add(e.nextElement());
        }
        ClassLoader parent = getParent();
        if (parent != null) {
            for (Enumeration<URL> e = parent.getResources(name); e.hasMoreElements(); ) {
                URL u = e.nextElement();
                // Skips a URL the parent also returns, keeping each resource once.
                if (!found.contains(u)) {
                    found.add(u);
                }
            }
        }
        return Collections.enumeration(found);
    }
}
