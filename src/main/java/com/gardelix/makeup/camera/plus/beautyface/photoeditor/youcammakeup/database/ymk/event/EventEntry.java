/*
 * Immutable pair of an event key and the makeup item id it stands for, as EventDao writes and
 * reads it.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event;

/** A row of the EventItem table: the makeup item an event key stands for. */
public class EventEntry {
    private final String key;
    private final long id;

    public EventEntry(String key, long id) {
        this.key = key;
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public long getId() {
        return id;
    }
}
