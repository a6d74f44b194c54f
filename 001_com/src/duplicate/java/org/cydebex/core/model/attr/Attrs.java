/*
 * Groups child attributes, which are leaf Attr values or nested Attrs, into a tree node with an
 * ordered child array. A change in any leaf calls incrementVersion upward, which drops this node's
 * cached hash. hashCode then sums the child hashes, optionally filtered by key. setParent links
 * children to their owner, and clone and set deep-copy children and repoint them at the new owner.
 * Children are found by key in attr and by position in set and equals, and the static join helpers
 * concatenate child arrays.
 */
package org.cydebex.core.model.attr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cydebex.helpers.ExceptionHelper;
import org.cydebex.text.TextUtils;

public class Attrs implements Iterable<Attributable>, Attributable {

    private final String key;
    private Attributable[] attributes;

    private Attrs parent;
    private Integer cachedHash;

    public Attrs(String key, Attributable[] attributables) {
        this.key = key;
        attributes = onPrepareInitAttrList(attributables);
    }

    /**
     * Subclass hook run once from the constructor; its result becomes the child array. The default
     * returns the argument itself.
     */
    protected Attributable[] onPrepareInitAttrList(Attributable[] attributables) {
        return attributables;
    }

    protected void incrementVersion() {
        cachedHash = null;
        if (parent != null) {
            parent.incrementVersion();
        }
    }

    /**
     * With systemFields null every child counts. Otherwise exclude=true skips children whose key
     * is listed, and exclude=false keeps only those. Example: keys a,b,c hashing 1,2,3 with
     * systemFields {b} give 2, or 4 when excluding.
     */
    protected int hashCode(String[] systemFields, boolean exclude) {
        int result = 0;

        for (int i = 0; i < attributes.length; i++) {
            if (systemFields != null) {
                boolean find = false;
                for (int j = 0; j < systemFields.length; j++) {
                    if (systemFields[j].equals(attributes[i].getKey())) {
                        find = true;
                        break;
                    }
                }
                if ((exclude && find) || (!exclude && !find)) {
                    continue;
                }
            }
            int nestedHash = attributes[i].hashCode();
            // A plain sum of child hashes; int overflow wraps around.
            if (result == 0) {
                result = nestedHash;
            } else {
                result += nestedHash;
            }
        }
        return result;
    }

    protected int hashCode(String[] systemFields) {
        return hashCode(systemFields, false);
    }

    @Override
    public int hashCode() {
        if (cachedHash != null) {
            return cachedHash;
        }
        // Only this unfiltered sum is cached; the filtered variants are recomputed on each call.
        return cachedHash = hashCode(null, false);
    }

    public void set(Attrs data) {
        for (int i = 0; i < attributes.length; i++) {
            try {
                // Positional copy: both objects must have the same layout and data at least as
                // many children. The copies get this node as parent.
                this.attributes[i] = data.attributes[i].clone();
                this.attributes[i].setParent(this);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                // A child that cannot be cloned prints its trace and aborts the copy through the
                // helper.
                ExceptionHelper.throwOps();
            }
        }
        // Replacing children does not trigger their own version changes, so this node's cache is
        // cleared here.
        incrementVersion();
    }

    @Override
    public Attributable clone() throws CloneNotSupportedException {
        Attrs attrs = (Attrs) super.clone();
        // A fresh array gives the copy its own children, while the copy keeps the original's
        // parent link.
        attrs.attributes = new Attributable[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            attrs.attributes[i] = attributes[i].clone();
            attrs.attributes[i].setParent(attrs);
        }
        return attrs;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Attrs getParent() {
        return parent;
    }

    @Override
    public void setParent(Attrs parent) {
        // Repointing each child also resets its cached name, recursively through nested groups.
        this.parent = parent;
        for (Attributable attribute : this.attributes) {
            attribute.setParent(this);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends Attributable> T attr(String key) {
        for (Attributable attr : attributes) {
            if (attr.getKey().equals(key)) {
                return (T) attr;
            }
        }
        return null;
    }

    /**
     * Appends every leaf in depth-first order; any child that is not an Attr is cast to Attrs.
     */
    public void onPrepareAttrs(List<Attr> list) {
        for (Attributable attribute : attributes) {
            if (attribute instanceof Attr) {
                list.add((Attr) attribute);
                continue;
            }
            ((Attrs) attribute).onPrepareAttrs(list);
        }
    }

    /**
     * Each leaf's clean runs its own incrementVersion, so hashes up the chain are invalidated.
     */
    public void clean() {
        for (Attributable attribute : attributes) {
            if (attribute instanceof Attrs) {
                ((Attrs) attribute).clean();
            } else if (attribute instanceof Attr) {
                ((Attr) attribute).clean();
            }
        }
    }

    @Override
    public String toString() {
        // Unset leaves and groups that print empty are left out. When nothing is set the result is
        // empty, so parents drop this group too. Example: under a Model, group item with only
        // price=5 set prints item{item_price{5}}.
        List<String> list = new ArrayList<>();
        for (Attributable attr : attributes) {
            String ret = "";
            if (attr instanceof Attrs) {
                ret = attr.toString();
            } else if (attr instanceof Attr) {
                Attr<?> rfd = (Attr<?>) attr;
                if (rfd.isSet()) {
                    ret = attr.toString();
                }
            }
            if (!TextUtils.isEmpty(ret)) {
                list.add(ret);
            }
        }
        if (list.size() == 0) {
            return "";
        }
        return getKey() + "{" + TextUtils.join(", ", list) + "}";
    }

    @Override
    public boolean equals(Object o) {
        // Identity is checked first. Otherwise keys must match and children are compared pairwise
        // by position, which needs o to have at least as many children.
        if (super.equals(o)) {
            return true;
        }
        if (!(o instanceof Attrs)) {
            return false;
        }
        Attrs rcc = (Attrs) o;
        if (!key.equals(rcc.key)) {
            return false;
        }
        for (int i = 0; i < this.attributes.length; i++) {
            if (!this.attributes[i].equals(rcc.attributes[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<Attributable> iterator() {
        return new AttrIterator();
    }

    /**
     * Walks the live child array; remove keeps the Iterator default, which throws
     * UnsupportedOperationException.
     */
    private class AttrIterator implements Iterator<Attributable> {

        private int index = 0;

        @Override
        public boolean hasNext() {
            return index < attributes.length;
        }

        @Override
        public Attributable next() {
            return attributes[index++];
        }
    }

    /**
     * When exactly one side is null the other array is returned as is; two nulls give an empty
     * array.
     */
    public static Attributable[] join(Attributable[] arr1, Attributable[] arr2) {
        if (arr1 == null && arr2 == null) {
            return new Attributable[0];
        } else if (arr1 == null) {
            return arr2;
        } else if (arr2 == null) {
            return arr1;
        }
        Attributable[] joined = new Attributable[arr1.length + arr2.length];

        System.arraycopy(arr1, 0, joined, 0, arr1.length);
        System.arraycopy(arr2, 0, joined, arr1.length, arr2.length);

        return joined;
    }

    /**
     * Prepends one child to the array.
     */
    public static Attributable[] join(Attributable at, Attributable[] arr) {
        return join(new Attributable[]{at}, arr);
    }

    /**
     * Appends one child to the array.
     */
    public static Attributable[] join(Attributable[] arr, Attributable at) {
        return join(arr, new Attributable[]{at});
    }

    /**
     * Joins with the underscore separator that getName uses for attribute paths.
     */
    public static String join(String... str) {
        return TextUtils.join("_", str);
    }
}
