/*
 * Base type for entries that each render themselves as one text line.
 */
package org.cydebex.core.localization.entries;

public abstract class AbstractEntry {

    public abstract String toLine();

}
