/*
 * Mixel row model: stores a source type, a reference to a source, a text data field and
 * created/updated timestamps under the mixel key. The public constructor builds an empty row. The
 * source-based constructors also set the type and copy the source's id into the reference.
 * updateTimestamps sets the creation time once and refreshes the update time on every call.
 */
package com.dradara.desktop.model;

import com.dradara.sensor.SourceNode;
import com.dradara.sensor.ProjectItem;
import com.dradara.model.attr.SourceTypeAttr;

import java.util.Calendar;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.ModelIdAttr;
import org.cydebex.core.model.attrs.RowDateAttr;
import org.cydebex.core.model.attrs.StringAttr;

public final class Mixel extends Model  implements IRowDateModel {

    public final static String mixelKey = "mixel";
    public final static String
            mixelTypeKey = "mixelType",
            mixelDataKey = "mixelData",
            mixelIdKey = join(mixelKey, "id"),
            createdRefKey = MediaFile.SOURCE_ID,
            timedCreatedKey = join("timed", "created"),
            timedUpdatedKey = join("timed", "updated");

    public Mixel() {
        this((Attributable[]) null);
    }

    /**
     * The four base attributes come first and any extra attributes are joined after them. The
     * public constructor passes null here.
     */
    private Mixel(Attributable[] attachAttributies) {
        super(
                mixelKey,
                join(new Attributable[]{
                        new SourceTypeAttr(mixelTypeKey),
                        new ModelIdAttr("source"),
                        new StringAttr(mixelDataKey),
                        new RowDateAttr("timed")
                }, attachAttributies)
        );
    }

    private Mixel(SourceNode source) {
        this(source, "source");
    }

    /**
     * source must also be a ProjectItem, or the cast throws ClassCastException. refFileKey becomes
     * the mixel type value; the one-argument constructor passes "source".
     */
    private Mixel(SourceNode source, String refFileKey) {
        this();

        ((Attr) getMixelType()).set(refFileKey);
        getSource().attrLocalId().set(((ProjectItem) source).getId());
    }

    public SourceTypeAttr getMixelType() {
        return (SourceTypeAttr) attr(mixelTypeKey);
    }

    /**
     * Looked up by the literal "source", which must match the ModelIdAttr name given in the
     * constructor.
     */
    public ModelIdAttr getSource() {
        return (ModelIdAttr) attr("source");
    }

    public StringAttr getMixelData() {
        return (StringAttr) attr(mixelDataKey);
    }


    @Override
    public RowDateAttr attrTimed() {
        return (RowDateAttr) attr("timed");
    }

    private void updateTimestamps() {
        if (attrTimed().attrCreated().isNull())
            attrTimed().attrCreated().set(Calendar.getInstance());
        attrTimed().attrUpdated().set(Calendar.getInstance());
    }

}
