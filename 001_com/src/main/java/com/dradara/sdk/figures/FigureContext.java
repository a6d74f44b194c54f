/*
 * Holds what a figure needs while it draws. The constructor copies the indicator's graphics,
 * width, height and scale into final fields, so render code reads them straight from the context.
 */
package com.dradara.sdk.figures;

import com.dradara.sdk.IndicatorContext;

import java.awt.Graphics2D;

/**
 * Контекст выполнения фигуры.
 */
public abstract class FigureContext<IND extends IndicatorContext> {

    /**
     * Экземпляр окружения создания индикатора
     */
    public final IND indicator;

    /**
     * 2D-контекст рисования
     */
    public final Graphics2D graphics;

    /**
     * Ширина рисования
     */
    public final int width;

    /**
     * Высота отрисовки
     */
    public final int height;

    /**
     * Текущая масштабируемость
     */
    public final double scale;

    /**
     * The indicator must not be null. The values are copied once here, so reassigning them on the
     * indicator later does not affect this context.
     */
    public FigureContext(IND indicator) {
        this.indicator = indicator;
        this.graphics = indicator.graphics;
        this.width = indicator.width;
        this.height = indicator.height;
        this.scale = indicator.scale;
    }
}
