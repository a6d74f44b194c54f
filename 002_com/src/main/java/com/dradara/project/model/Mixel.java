/*
 * Row model for the "mixel" table: a type, a link to a source row by local id, a string payload
 * and created/updated timestamps. Every public constructor runs through the private one, which
 * fixes the attribute set. The SourceNode constructors then fill in the type and the source link.
 */
package com.dradara.project.model;

import java.util.Calendar;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.ModelIdAttr;
import org.cydebex.core.model.attrs.RowDateAttr;
import org.cydebex.core.model.attrs.StringAttr;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.model.attr.SourceTypeAttr;

public final class Mixel extends Model implements IRowDateModel {

    public static final String modelName = "mixel";

    public static final String typeKey = "mixelType";
    public static final String dataKey = "mixelData";

    public static final String idColumn = join(modelName, "id");
    public static final String sourceIdColumn = Source.sourceIdColumn;
    public static final String createdColumn = join("timed", "created");
    public static final String updatedColumn = join("timed", "updated");

    /**
     * The byte parameter only gives this constructor a distinct signature; null children means no
     * attributes beyond these four.
     */
    private Mixel(byte unused) {
        super(modelName, join(new Attributable[]{
                new SourceTypeAttr(typeKey),
                new ModelIdAttr("source"),
                new StringAttr(dataKey),
                new RowDateAttr("timed"),
        }, (Attributable[]) null));
    }

    public Mixel() {
        this((byte) 0);
    }

    /**
     * The source must also be a ProjectItem, or the cast throws ClassCastException; its id becomes
     * the local id of the "source" link.
     */
    public Mixel(SourceNode source, String type) {
        this();
        getMixelTypeAttr().set(type);
        getSourceAttr().attrLocalId().set(((ProjectItem) source).getId());
    }

    /**
     * Uses the literal "source" as the type.
     */
    public Mixel(SourceNode source) {
        this(source, "source");
    }

    public SourceTypeAttr getMixelTypeAttr() {
        return (SourceTypeAttr) attr(typeKey);
    }

    public ModelIdAttr getSourceAttr() {
        return (ModelIdAttr) attr("source");
    }

    public StringAttr getDataAttr() {
        return (StringAttr) attr(dataKey);
    }

    @Override
    public RowDateAttr attrTimed() {
        return (RowDateAttr) attr("timed");
    }

    /**
     * Created is written once, while still null; updated is overwritten with the current time on
     * each call, so after the first call created no longer changes.
     */
    private void updateTimestamps() {
        if (attrTimed().attrCreated().isNull()) {
            attrTimed().attrCreated().set(Calendar.getInstance());
        }
        attrTimed().attrUpdated().set(Calendar.getInstance());
    }
}
