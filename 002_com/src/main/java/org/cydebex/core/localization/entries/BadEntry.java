/*
 * Entry that keeps its text unchanged and writes it back as one line behind the "# Error!: "
 * prefix, which turns it into a commented line.
 */
package org.cydebex.core.localization.entries;

public class BadEntry extends AbstractEntry {

    private final String mText;

    public BadEntry(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String toLine() {
        return "# Error!: " + getText();
    }
}
