package com.dradara.sdk;

import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.properties.DisplayConfig;
import com.dradara.sdk.properties.IProperty;

import java.util.List;

import org.cydebex.core.state.maket.Maket;

/**
 * Индикатор плагина: слой, который рисует данные поверх кадра.
 */
public interface IIndicator extends INamed, ILocalized {

    String getDescription();

    /** Теги через запятую (см. {@link com.dradara.sdk.util.TagsUtil}). */
    String getTags();

    /** Начальное размещение слоя. */
    void defineMaket(Maket maket);

    /**
     * May return null; Indicator and IndicatorSkin both check for it before iterating.
     */
    IProperty[] defineProperties();

    void configureDisplay(DisplayConfig config);

    /** Готовые скины; может вернуть {@code null}. */
    IndicatorSkin[] defineSkins();

    /** Есть ли у индикатора что применять скином. */
    boolean isSkinnable();

    /** Фигуры, которые добавляются к новому индикатору. */
    List<Class<? extends Figure<?>>> defaultFigures();

    /**
     * IndicatorContext is abstract, so implementations must return their own subclass.
     */
    IndicatorContext createContext(IndicatorContext.Player player, IndicatorContext.Canvas canvas);

    void render(IndicatorContext context);
}
