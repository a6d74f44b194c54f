package com.dradara.sdk.properties;

import com.dradara.sdk.IProject;
import com.dradara.sdk.ISource;

import java.util.List;

/**
 * Вход стратегий выбора источника: снимок окружения,
 * по которому стратегия принимает решение.
 *
 * @see ISourceSelectionStrategy
 * @see SourceProperty
 */
public final class SelectionContext {

    /** Кандидаты, прошедшие фильтр свойства, в порядке списка источников. */
    public final List<ISource> candidates;

    /** Текущее время воспроизведения. */
    public final long playerTime;

    /** Проект, в котором живёт свойство. Может быть {@code null}, если
     *  {@link SourceProperty#init} ещё не вызывался. */
    public final IProject project;

    /**
     * The candidates list is stored by reference, not copied, so later changes to that list are
     * visible to the strategy.
     */
    public SelectionContext(List<ISource> candidates, long playerTime, IProject project) {
        this.candidates = candidates;
        this.playerTime = playerTime;
        this.project = project;
    }
}
