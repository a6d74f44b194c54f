package com.dradara.sdk;

import com.dradara.sdk.db.PluginDatabase;
import com.dradara.sdk.figures.FigureContext;

import java.awt.Graphics2D;

/**
 * Контекст одной отрисовки индикатора: время плеера и холст.
 */
public abstract class IndicatorContext {

    public final Player player;

    /** 2D-контекст рисования */
    public final Graphics2D graphics;

    public final int width;

    public final int height;

    /** Масштаб холста относительно размеров макета */
    public final double scale;

    /** База данных плагина; заполняет программа. */
    public PluginDatabase db;

    /** Контексты фигур индикатора, в порядке {@link Indicator#getFigures()}. */
    public FigureContext[] figures;

    /**
     * Unpacks the canvas into fields; the Canvas object itself is not kept.
     */
    protected IndicatorContext(Player player, Canvas canvas) {
        this.player = player;
        this.graphics = canvas.graphics;
        this.width = canvas.width;
        this.height = canvas.height;
        this.scale = canvas.scale;
    }

    /** Состояние плеера. */
    public static class Player {

        public final Period period;

        /** Текущее время плеера (UTC, мс). */
        public final long time;

        /** Часовой пояс отображения времени. */
        public final String timeZone;

        public Player(Period period, long time, String timeZone) {
            this.period = period;
            this.time = time;
            this.timeZone = timeZone;
        }

        /** Проигрываемый отрезок. */
        public static class Period {
            public final long start;
            public final long duration;

            public Period(long start, long duration) {
                this.start = start;
                this.duration = duration;
            }
        }
    }

    /** Холст отрисовки. */
    public static class Canvas {
        public final Graphics2D graphics;
        public final int width;
        public final int height;
        public final double scale;

        public Canvas(Graphics2D graphics, int width, int height, double scale) {
            this.graphics = graphics;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }
}
