package com.dradara.desktop.indicatorpanel;

import com.dradara.clip.indicator.FigureWrap;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginWrap;

import java.util.List;
import java.util.Set;

/**
 * One row of the indicators panel: the indicator, how its row is expanded, its figures and the
 * names of the figures chosen for it.
 */
public record IndicatorItem(IndicatorWrap indicator, DisplayMode mode, List<FigureWrap> figures,
                            Set<String> selectedFigures) {

    public IndicatorWrap getIndicatorWrap() {
        return indicator;
    }

    public DisplayMode getMode() {
        return mode;
    }

    public List<FigureWrap> getFigures() {
        // The list and the set are held as passed, so changes by their owner show here.
        return figures;
    }

    public Set<String> getSelectedFigures() {
        return selectedFigures;
    }

    /** Only indicators of an active plugin can be added to a mixel. */
    public boolean isAvailable() {
        // Any other phase makes the row unavailable.
        return indicator.getPlaginWrap().getPhase() == PluginWrap.Phase.ACTIVE;
    }
}
