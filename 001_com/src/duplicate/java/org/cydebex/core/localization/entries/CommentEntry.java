/*
 * Holds comment text and renders it as a line by putting "# " in front of it.
 */
package org.cydebex.core.localization.entries;

public class CommentEntry extends AbstractEntry {

    private final String text;

    public CommentEntry(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toLine() {
        return "# " + getText();
    }

}
