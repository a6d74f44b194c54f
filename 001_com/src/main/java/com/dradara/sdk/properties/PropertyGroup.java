/*
 * Describes a logical group of plugin properties for UI layout. Each group holds an immutable id,
 * a localization key for the group title and an integer weight used to order sections. Five groups
 * are built in.
 */
package com.dradara.sdk.properties;

/**
 * Логическая группа свойств плагина — для UI-раскладки.
 *
 * <p>{@code titleKey} — ключ для локализации заголовка группы.</p>
 */
public class PropertyGroup {

    private final String id;
    private final String titleKey;
    /** Вес группы для упорядочивания секций. */
    private final int weight;

    /**
     * Stores the values as given, with no null or range checks.
     */
    public PropertyGroup(String id, String titleKey, int weight) {
        this.id = id;
        this.titleKey = titleKey;
        this.weight = weight;
    }

    public String getId() {
        return id;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public int getWeight() {
        return weight;
    }

    // ── Встроенные группы ────────────────────────────────────────────────

    public static final PropertyGroup DEFAULT = new PropertyGroup("default", "PropertyGroup.default", 0);
    /**
     * The built-in weights step by 100, from DEFAULT at 0 to LAYOUT at 400, which leaves room to
     * place other groups between them.
     */
    public static final PropertyGroup DATA    = new PropertyGroup("data",    "PropertyGroup.data",   100);
    public static final PropertyGroup FONT    = new PropertyGroup("font",    "PropertyGroup.font",   200);
    public static final PropertyGroup APPEARANCE = new PropertyGroup("appearance", "PropertyGroup.appearance", 300);
    public static final PropertyGroup LAYOUT  = new PropertyGroup("layout",  "PropertyGroup.layout", 400);

}
