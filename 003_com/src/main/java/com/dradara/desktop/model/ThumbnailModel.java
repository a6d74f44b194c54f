/*
 * Thumbnail record of type "thumbnail". It holds a reference to its source, image bytes, an
 * unfinished flag and created/updated dates. The two non-default constructors first build the
 * empty record and then point the source reference at a file. A FileSource is set by local id
 * only; a MediaFile is set by copying its whole id attribute.
 */
package com.dradara.desktop.model;

import java.util.Calendar;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.FileSource;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.BooleanAttr;
import org.cydebex.core.model.attrs.BytesAttr;
import org.cydebex.core.model.attrs.ModelIdAttr;
import org.cydebex.core.model.attrs.RowDateAttr;

public final class ThumbnailModel
        extends Model
        implements IRowDateModel {

    public static final String THUMBNAIL_TYPE = "thumbnail";

    public static final String SOURCE_ATTR = MediaFile.SOURCE_ID;
    public static final String IMAGE_DATA_ATTR = "imageData";
    public static final String UNFINISHED_ATTR = "unfinished";

    public static final String THUMBNAIL_ID = join(THUMBNAIL_TYPE, "id");
    public static final String CREATED_KEY = join("timed", "created");
    public static final String UPDATED_KEY = join("timed", "updated");

    public ThumbnailModel() {
        super(THUMBNAIL_TYPE, join(
                new Attributable[]{
                        new ModelIdAttr("source"),
                        new BytesAttr(IMAGE_DATA_ATTR),
                        new BooleanAttr(UNFINISHED_ATTR),
                        new RowDateAttr("timed"),
                }, (Attributable[]) null));
    }

    public ThumbnailModel(FileSource file){
        this();
        // The FileSource is cast to ProjectItem to get its id, so an argument that is not a
        // ProjectItem throws ClassCastException. Only the local id is set here.
        getSourceAttr().attrLocalId().set(((ProjectItem) file).getId());
    }

    private ThumbnailModel(MediaFile file){
        this();
        // Copies the media file's whole id attribute, unlike the FileSource constructor, which
        // sets only the local id.
        getSourceAttr().set(file.attrId());
    }

    public ModelIdAttr getSourceAttr(){
        return attr("source");
    }

    public BytesAttr getImageDataAttr() {
        return attr(IMAGE_DATA_ATTR);
    }

    public BooleanAttr getUnfinishedAttr() {
        return attr(UNFINISHED_ATTR);
    }

    /**** Attributes *****************************************************************************/

    @Override
    public RowDateAttr attrTimed() {
        return attr("timed");
    }

    /**
     * Выставляет дату создания, если она ещё не задана, и обновляет дату изменения.
     */
    private void touchTimestamps() {
        // Each branch reads the clock separately, so on the first call created and updated can
        // differ by a few milliseconds.
        if (attrTimed().attrCreated().isNull()) {
            attrTimed().attrCreated().set(Calendar.getInstance());
        }
        attrTimed().attrUpdated().set(Calendar.getInstance());
    }
}
