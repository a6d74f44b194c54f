/*
 * Holds one key and value and renders them as a "key=value" line, joining the two strings with "="
 * and no escaping.
 */
package org.cydebex.core.localization.entries;

public class Entry extends AbstractEntry {

    private final String key;
    private final String value;

    public Entry(String key, String value){
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toLine() {
        return  getKey() + "=" + getValue();
    }

}
