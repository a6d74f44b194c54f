/*
 * Entry that holds comment text and renders it as a single line starting with "# ", so the text
 * stays a comment.
 */
package org.cydebex.core.localization.entries;

public class CommentEntry extends AbstractEntry {

    private final String mText;

    public CommentEntry(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    @Override
    public String toLine() {
        return "# " + getText();
    }
}
