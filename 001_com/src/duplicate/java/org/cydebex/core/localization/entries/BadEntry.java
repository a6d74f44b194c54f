/*
 * Holds a line of text marked as an error and renders it back prefixed with "# Error!: ".
 */
package org.cydebex.core.localization.entries;

public class BadEntry extends AbstractEntry {

    private final String text;

    public BadEntry(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toLine() {
        return "# Error!: " + getText();
    }

}
