package com.dradara.sdk;

import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.i18n.LocalizedItem;
import com.dradara.sdk.properties.DisplayConfig;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.Property;

import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.state.maket.Maket;

/**
 * Основной класс индикатора плагина. Держит фигуры, которые рисуются после индикатора.
 */
public abstract class Indicator extends LocalizedItem implements IIndicator {

    /** Фигуры в порядке отрисовки. */
    private final List<Figure<?>> figures = new ArrayList<>();

    @Override
    public void defineMaket(Maket maket) {
        // использование опционально
    }

    @Override
    public void configureDisplay(DisplayConfig config) {
        // использование опционально
    }

    @Override
    public IndicatorSkin[] defineSkins() {
        // использование опционально
        return null;
    }

    /** Скинуем, если хотя бы одно свойство доступно для скина. */
    @Override
    public boolean isSkinnable() {
        // Only top-level properties are checked here; children of containers are not visited.
        IProperty[] props = defineProperties();
        if (props != null) {
            for (IProperty p : props) {
                if (p instanceof Property<?> prop && prop.isSkinnable())
                    return true;
            }
        }
        return false;
    }

    @Override
    public List<Class<? extends Figure<?>>> defaultFigures() {
        // List.of() is immutable, so callers must not add to the returned list.
        return List.of();
    }

    public List<Figure<?>> getFigures() {
        // Returns the live list, so changes made through it affect the drawing order.
        return figures;
    }

    public void addFigure(Figure<?> figure) {
        figures.add(figure);
    }

    public void removeFigure(Figure<?> figure) {
        // Removes only the first figure equal to the argument.
        figures.remove(figure);
    }

    /** Переносит фигуру с позиции {@code from} на позицию {@code to}. */
    public void moveFigure(int from, int to) {
        // remove(from) shifts later items first, so to counts positions after removal; moving 0 to
        // 2 in [a, b, c] gives [b, c, a].
        figures.add(to, figures.remove(from));
    }
}
