/*
 * Raw ModelList holding MediaFile elements, with private lookups by local id, by file identity and
 * by path. create() throws, so elements must be added from outside; MediaFile is abstract in any
 * case.
 */
package com.dradara.desktop.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

public final class MediaFileList extends ModelList {
    
    public MediaFileList() {
    }

    private MediaFileList(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected Model[] createArray(int size) {
        // The backing array is typed MediaFile[], although the signature declares Model[].
        return new MediaFile[size];
    }
    
    @Override
    protected Model create() {
        throw new IllegalArgumentException();
    }
    
    private MediaFile findByLocalId(MediaFile media) {
        if (media == null) {
            return null;
        }
        // A null argument gives null; otherwise the match is by local id and can be a different
        // instance.
        return (MediaFile) getByLocalId(media.attrId().getLocalId());
    }
	
	/**
	 * Returns the first element in iteration order whose folder, name, category and extension
	 * equal those of media. media must be non-null whenever the list is not empty.
	 */
	private MediaFile findSame(MediaFile media) {
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            MediaFile m = (MediaFile) iterator.next();
            if (m.isSameFile(media)) {
                return m;
            }
        }
        return null;
	}
	
	/**
	 * Compares exact strings against getPath(), which joins with the platform's File.separator, so
	 * the path must use that separator.
	 */
	private MediaFile findByPath(String path) {
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            MediaFile m = (MediaFile) iterator.next();
            if (m.getPath().equals(path)) {
                return m;
            }
        }
        return null;
	}
    
    private List<MediaFile> getItems() {
		List<MediaFile> list = new ArrayList<>();
		Iterator iterator = iterator();
		while (iterator.hasNext()) {
		    list.add((MediaFile) iterator.next());
		}
		return list;
	}
}
