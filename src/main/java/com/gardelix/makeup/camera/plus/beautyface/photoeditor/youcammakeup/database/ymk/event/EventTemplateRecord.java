/*
 * Holds one immutable event id and template GUID pair and turns it into ContentValues keyed by the
 * EventTemplate column names that the DAO also filters on.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event;

import android.content.ContentValues;

public class EventTemplateRecord {
    private final String eventId;
    private final String templateGuid;

    /**
     * The first argument is stored as the EventId value.
     */
    public EventTemplateRecord(String itemGuid, String templateGuid) {
        this.eventId = itemGuid;
        this.templateGuid = templateGuid;
    }

    public ContentValues toContentValues () {
        ContentValues values = new ContentValues();

        values.put("EventId", eventId);
        values.put("TemplateGUID", templateGuid);

        return values;
    }
}
