/*
 * Immutable value holding the fields of one downloaded template; every field is public and final
 * and is set once in the constructor. TemplateRecordDao reads guid and directory from it when
 * storing a record.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.records;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.unzipped.UnzippedDirectory;

/** A downloaded template: what item it is, where it was unpacked and when it is valid. */
public class TemplateRecord {
    public final long itemId;
    public final String guid;
    public final long deliveryId;
    public final UnzippedDirectory directory;
    public final CategoryType category;
    public final long publishDate;
    public final long expireDate;
    public final boolean isNew;
    public final long skuStyleId;
    public final String extra;

    /**
     * Arguments are stored as given, with no null checks; directory must be non-null for
     * TemplateRecordDao.insert, which calls its getPath and getVersion.
     */
    public TemplateRecord(long itemId, String guid, long deliveryId, UnzippedDirectory directory, CategoryType category,
                          long publishDate, long expireDate, boolean isNew, long skuStyleId, String extra) {
        this.itemId = itemId;
        this.guid = guid;
        this.deliveryId = deliveryId;
        this.directory = directory;
        this.category = category;
        this.publishDate = publishDate;
        this.expireDate = expireDate;
        this.isNew = isNew;
        this.skuStyleId = skuStyleId;
        this.extra = extra;
    }
}
