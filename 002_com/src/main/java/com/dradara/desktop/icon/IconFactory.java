package com.dradara.desktop.icon;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Фабрика для создания узлов JavaFX с SVG-иконками.
 *
 * <p>Использует SVG Path из {@link Icon} для создания векторных иконок.
 * Цвет иконки задаётся через CSS (stroke/fill) или программно.</p>
 */
public final class IconFactory {

    private IconFactory() {
        // Утилитарный класс
    }

    /**
     * Создаёт узел с SVG-иконкой.
     *
     * @param icon иконка
     * @param size размер иконки в пикселях
     * @return узел JavaFX с контуром иконки
     */
    public static Node createIcon(Icon icon, double size) {
        SVGPath path = new SVGPath();
        path.setContent(icon.getPath());

        // Настройка внешнего вида
        path.setFill(null);
        path.setStrokeWidth(1.5);
        path.setStrokeLineCap(StrokeLineCap.ROUND);
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // The "icon" style class lets CSS set the stroke colour, since no stroke is set here.
        path.getStyleClass().add("icon");

        // Масштабирование до нужного размера
        double scale = size / 24.0;
        // Scaling is applied to the path inside a wrapping Group, so the returned node's
        // layout bounds follow the scaled size.
        path.setScaleX(scale);
        path.setScaleY(scale);
        Group group = new Group(path);

        return group;
    }
}
