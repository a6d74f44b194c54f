/*
 * Defines classes from a map of compiled bytecode keyed by binary class name; by normal delegation
 * the parent is asked first, and only names it cannot find reach findClass.
 */
package com.dradara.plugin.build;

import java.util.Map;

/**
 * Загрузчик, который отдаёт байты классов из уже скомпилированного in-memory пакета.
 */
final class InMemoryClassLoader extends ClassLoader {

    private final Map<String, byte[]> classBytes;

    InMemoryClassLoader(Map<String, byte[]> classBytes, ClassLoader parent) {
        super(parent);
        this.classBytes = Map.copyOf(classBytes);
    }

    @Override
    protected final Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classBytes.get(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
