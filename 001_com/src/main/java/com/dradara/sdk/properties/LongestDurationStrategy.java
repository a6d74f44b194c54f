/*
 * Scans the candidates once and returns the id of the one with the greatest duration, or 0 when
 * there are none.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.ISource;

/**
 * Выбирает кандидата с наибольшей длительностью; 0, если кандидатов нет.
 */
public class LongestDurationStrategy implements ISourceSelectionStrategy {

	@Override
	public long select(SelectionContext context) {
		ISource best = null;
		for (ISource c : context.candidates) {
			// Strict greater-than keeps the earliest candidate on ties. For durations 5, 9, 9, the
			// second candidate wins.
			if (best == null || c.getDuration() > best.getDuration()) best = c;
		}
		return (best == null) ? 0L : best.getId();
	}
}
