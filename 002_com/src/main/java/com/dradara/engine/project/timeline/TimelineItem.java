/*
 * Immutable description of a stored or unsaved timeline; the factory stamps its times, and each
 * with-method returns a copy that differs in one field.
 */
package com.dradara.engine.project.timeline;

/**
 * A timeline of the project: name, time range (UTC ms), canvas size, last export file and notes.
 * Id 0 means not stored yet.
 */
public record TimelineItem(long id, String name, long startTime, long duration, int width, int height,
                           String exportPath, String notes, long createdTime, long updatedTime) {

    /**
     * Both timestamps get the same current ms, export path and notes start null, and id 0 leaves
     * the key to the database insert.
     */
    public static TimelineItem create(String name, long startTime, long duration, int width, int height) {
        long now = System.currentTimeMillis();
        return new TimelineItem(0, name, startTime, duration, width, height, null, null, now, now);
    }

    /**
     * Every other field is copied unchanged, updatedTime included; TimelineDatabase.update writes
     * its own update time rather than this one.
     */
    public TimelineItem withId(long newId) {
        return new TimelineItem(newId, name, startTime, duration, width, height, exportPath, notes, createdTime, updatedTime);
    }

    public TimelineItem withName(String newName) {
        return new TimelineItem(id, newName, startTime, duration, width, height, exportPath, notes, createdTime, updatedTime);
    }

    /**
     * Passing null clears the export path; the value is not checked.
     */
    public TimelineItem withExportPath(String path) {
        return new TimelineItem(id, name, startTime, duration, width, height, path, notes, createdTime, updatedTime);
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public long getStartTime() { return startTime; }
    public long getDuration() { return duration; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public String getExportPath() { return exportPath; }
    public String getNotes() { return notes; }
    public long getCreatedTime() { return createdTime; }
    public long getUpdatedTime() { return updatedTime; }
}
