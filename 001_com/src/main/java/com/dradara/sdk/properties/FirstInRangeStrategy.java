/*
 * Chooses a source id from the selection context by preferring candidates whose range covers the
 * player time.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.ISource;

public class FirstInRangeStrategy implements ISourceSelectionStrategy {
    @Override
    public long select(SelectionContext context) {
        for (ISource candidate : context.candidates) {
            // The first in-range candidate in list order wins, even if later ones also match.
            if (candidate.isInRange(context.playerTime))
                return candidate.getId();
        }
        // If no candidate is in range, the first candidate is used; an empty list gives 0 (none).
        return context.candidates.isEmpty() ? 0 : context.candidates.get(0).getId();
    }
}
