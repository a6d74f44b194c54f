/*
 * Top folder of the source tree, with fixed id 0 and no parent. It caches the number of file
 * sources found at any depth beneath it, and any state change clears that cache so the next
 * getFileSourceCount call recounts recursively.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.sdk.IRootFolderSource;

import org.cydebex.core.state.StateChangeEvent;

public class RootFolderSource extends FolderSource implements IRootFolderSource {
    /**
     * -1 means the count has not been computed since the last state change.
     */
    private int sourceCount = -1;

    public RootFolderSource(Project project, com.dradara.project.model.RootFolderSource data) {
        super(project, null, data, true);
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    protected void onStateChanged(StateChangeEvent event) {
        // The cache is cleared before the superclass handles the event, so anything that handling
        // triggers and that asks for the count gets a fresh recount.
        this.sourceCount = -1;
        super.onStateChanged(event);
    }

    private int countFileSources(FolderSource folder) {
        int count = 0;
        // Nested folders are descended and children that are neither folders nor files are not
        // counted; a root holding file A and folder F with files B and C gives 3.
        for (SourceNode child : folder.getChilds()) {
            if (child instanceof FolderSource) {
                count += countFileSources((FolderSource) child);
            } else if (child instanceof FileSource) {
                count++;
            }
        }
        return count;
    }

    public int getFileSourceCount() {
        if (sourceCount >= 0) {
            return sourceCount;
        }
        sourceCount = countFileSources(this);
        return sourceCount;
    }
}
