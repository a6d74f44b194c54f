package com.dradara.desktop.theme;

import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * Creates a {@link Scene} that participates in {@link ThemeManager}.
 *
 * <p>Use this instead of {@code new Scene(root, w, h)} everywhere in views,
 * so theme/accent changes can restyle every open window.
 */
public final class SceneFactory {

    private SceneFactory() {}

    /**
     * Registers right away, so the scene already has the full stylesheet stack before it is shown.
     */
    public static Scene create(Parent root) {
        Scene scene = new Scene(root);
        ThemeManager.getInstance().register(scene);
        return scene;
    }

    /**
     * Same as the other create, with an explicit initial size; the scene is restyled whenever the
     * theme, accent or font choice changes.
     */
    public static Scene create(Parent root, double width, double height) {
        Scene scene = new Scene(root, width, height);
        ThemeManager.getInstance().register(scene);
        return scene;
    }
}
