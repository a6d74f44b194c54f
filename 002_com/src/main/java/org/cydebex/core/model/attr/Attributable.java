/*
 * Shared contract of single attributes and groups: key, parent group, cloning.
 */
package org.cydebex.core.model.attr;

public interface Attributable extends Cloneable {

    String getKey();

    void setParent(Attrs parent);

    Attrs getParent();

    Attributable clone() throws CloneNotSupportedException;

}
