/*
 * Groups attributes into a tree: a fixed array of children, each a single attribute or another
 * group, under a key and an optional parent. A leaf change calls incrementVersion up the parent
 * chain, dropping every ancestor's cached hash so hashCode() re-sums the children next time.
 * Children are linked to their group only through setParent, set or clone, so setParent must run
 * before leaf changes reach the group.
 */
package org.cydebex.core.model.attr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cydebex.helpers.ExceptionHelper;
import org.cydebex.text.TextUtils;

/**
 * Группа разных аттрибутов.
 * 
 * @see Attr
 */
public class Attrs implements Iterable<Attributable>, Attributable {

    /**
     * Ключ аттрибута.
     */
    private final String mKey;

    /**
     * Список аттрибутов объекта
     */
    private Attributable[] mList;

    /**
     * Родительский объект
     */
    private Attrs mParent;

    /**
     * Хеш код значения аттрибута.
     */
    private Integer mHashCode;

    /**
     * The children are stored but not yet given this group as parent.
     */
    public Attrs(String key, Attributable[] attrList) {
        mKey = key;
        mList = onPrepareInitAttrList(attrList);
    }

    /**
     * Runs inside the constructor before subclass field initializers, so an override cannot rely
     * on its own fields; the default keeps the caller's array itself, not a copy.
     */
    protected Attributable[] onPrepareInitAttrList(Attributable[] attrList) {
        return attrList;
    }

    /**
     * Increment attribute version. Инкремент версии аттрибута.
     */
    protected void incrementVersion() {
        // Every ancestor up to the root is cleared too, so each recomputes its sum on the next
        // hashCode() call.
        mHashCode = null;
        if (mParent != null) {
            mParent.incrementVersion();
        }
    }

    /**
     * With attrKeys null all children count, with except false only listed keys count, and with
     * except true listed keys are skipped. Example: children a, b, c hashing 3, 5, 7 and attrKeys
     * {"b"} give 5 when except is false and 10 when true. The sum wraps on int overflow and is not
     * cached here.
     */
    protected int hashCode(String[] attrKeys, boolean except) {
        int res = 0;

        for (int i = 0; i < mList.length; i++) {
            if (attrKeys != null) {
                boolean find = false;
                for (int j = 0; j < attrKeys.length; j++) {
                    if (attrKeys[j].equals(mList[i].getKey())) {
                        find = true;
                        break;
                    }
                }
                if ((except && find) || (!except && !find)) {
                    continue;
                }
            }
            int val = mList[i].hashCode();
            res = res == 0 ? val : res + val;
        }

        return res;
    }

    protected int hashCode(String[] attrKeys) {
        return hashCode(attrKeys, false);
    }

    @Override
    public int hashCode() {
        if (mHashCode != null) {
            return mHashCode;
        }
        return mHashCode = hashCode(null, false);
    }

    public void set(Attrs other) {
        for (int i = 0; i < mList.length; i++) {
            try {
                // Assumes other has at least as many children in the same order. The clones get
                // this group as parent and the cached hash is reset.
                mList[i] = other.mList[i].clone();
                mList[i].setParent(this);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                ExceptionHelper.throwOps();
            }
        }
        incrementVersion();
    }

    @Override
    public Attributable clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the copy keeps this group's mParent and cached
        // hash; only the children array is rebuilt from deep clones.
        Attrs attrs = (Attrs) super.clone();
        attrs.mList = new Attributable[mList.length];
        for (int i = 0; i < mList.length; i++) {
            attrs.mList[i] = mList[i].clone();
            attrs.mList[i].setParent(attrs);
        }
        return attrs;
    }

    /**
     * @see Attributable#getKey()
     */
    @Override
    public String getKey() {
        return mKey;
    }

    /**
     * @see Attributable#getParent()
     */
    @Override
    public Attrs getParent() {
        return mParent;
    }

    /**
     * @see Attributable#setParent(Attrs)
     */
    @Override
    public void setParent(Attrs parent) {
        mParent = parent;
        // Each Attr leaf drops its cached name when re-linked, so full paths are rebuilt for the
        // new hierarchy; nested groups repeat this downward.
        for (Attributable attr : mList) {
            attr.setParent(this);
        }
    }

    /**
     * Найти аттрибут по ключу.
     * @param <T> тип аттрибута
     * @param key ключ
     * @return аттрибут
     */
    @SuppressWarnings("unchecked")
    protected <T extends Attributable> T attr(String key) {
        // The first child in array order with an equal key wins and null means no match; the
        // unchecked cast fails only where the caller uses the result.
        for (Attributable attr : mList) {
            if (attr.getKey().equals(key)) {
                return (T) attr;
            }
        }
        return null;
    }

    /**
     * Depth-first in array order, adding only Attr leaves; any other child is cast to Attrs.
     */
    public void onPrepareAttrs(List<Attr> attrList) {
        for (Attributable attr : mList) {
            if (attr instanceof Attr) {
                attrList.add((Attr) attr);
            } else {
                ((Attrs) attr).onPrepareAttrs(attrList);
            }
        }
    }

    public void clean() {
        for (Attributable attr : mList) {
            if (attr instanceof Attrs) {
                ((Attrs) attr).clean();
            } else if (attr instanceof Attr) {
                ((Attr<?>) attr).clean();
            }
        }
    }

    @Override
    public String toString() {
        List<String> list = new ArrayList<>();
        String val;
        // Only nested groups and leaves holding a value are rendered, and empty texts are dropped,
        // so unset branches vanish and an all-empty group renders as an empty string.
        for (Attributable attr : mList) {
            val = "";
            if (attr instanceof Attrs) {
                val = attr.toString();
            } else if ((attr instanceof Attr && ((Attr<?>) attr).isSet())) {
                val = attr.toString();
            }
            if (!TextUtils.isEmpty(val)) {
                list.add(val);
            }
        }
        if (list.size() == 0) {
            return "";
        }

        return getKey() + "{" + TextUtils.join(", ", list) + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (super.equals(o))
            return true;

        if (!(o instanceof Attrs))
            return false;

        Attrs checkAttrs = (Attrs) o;

        if (!mKey.equals(checkAttrs.mKey))
            return false;

        // Children are paired by position over this group's length, so the other group needs at
        // least as many; its extra children are ignored. Attr children compare by value.
        for (int i = 0; i < mList.length; i++) {
            if (!mList[i].equals(checkAttrs.mList[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<Attributable> iterator() {
        return new Itr();
    }

    private class Itr implements Iterator<Attributable> {
        private int mCursor = 0;

        @Override
        public boolean hasNext() {
            return mCursor < mList.length;
        }

        @Override
        public Attributable next() {
            return mList[mCursor++];
        }
    }

    /**
     * If just one array is null the other is returned itself, not copied. Example: lengths 2 and 3
     * give a new array of 5, the second starting at index 2.
     */
    public static Attributable[] join(Attributable[] attrList1, Attributable... attrList2) {
        if (attrList1 == null && attrList2 == null) {
            return new Attributable[0];
        }
        if (attrList1 == null) {
            return attrList2;
        }
        if (attrList2 == null) {
            return attrList1;
        }
        Attributable[] result = new Attributable[attrList1.length + attrList2.length];
        System.arraycopy(attrList1, 0, result, 0, attrList1.length);
        System.arraycopy(attrList2, 0, result, attrList1.length, attrList2.length);
        return result;
    }

    public static Attributable[] join(Attributable attr, Attributable[] attrList) {
        return join(new Attributable[] {
                attr
        }, attrList);
    }

    public static Attributable[] join(Attributable[] attrList, Attributable attr) {
        return join(attrList, new Attributable[] {
                attr
        });
    }

    public static String join(String... keys) {
        return TextUtils.join("_", keys);
    }
}
