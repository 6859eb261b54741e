/*
 * Builds, from one SQLite database, two sets. The first holds the ids of patterns and palettes
 * flagged as not removable. The second holds the sku ids that own those patterns and palettes or
 * ones linked to them. The only entry point, load, runs the database queries in sequence and wraps
 * each in its own DebugLog trace section. It fills a fresh instance whose two sets callers then
 * read directly.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.PaletteInfoDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.PatternInfoDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.pattern.PatternPaletteInfoDao;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.CollectionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Not-removable sku ids and pattern/palette ids loaded from the database.
 */
final class NotRemovableSkus {

    /**
     * Sku ids reached through the not-removable patterns and palettes plus their linked ones; an
     * id found on both sides is stored once.
     */
    Set<String> skuIds = new HashSet<>();
    /**
     * Pattern and palette ids flagged as not removable, merged into one set without recording
     * which kind each id is.
     */
    Set<String> notRemovableIds = new HashSet<>();

    static NotRemovableSkus load(SQLiteDatabase db) {
        DebugLog.TraceSection section = DebugLog.trace("SkuNotRemovableTable", "SkuNotRemovableTable.get");
        NotRemovableSkus skus = new NotRemovableSkus();

        DebugLog.TraceSection patternTrace = DebugLog.trace("SkuNotRemovableTable", "PatternInfoDao.getNotRemovablePatternIds");
        List<String> patternIds = PatternInfoDao.getNotRemovablePatternIds(db);
        patternTrace.close();

        DebugLog.TraceSection paletteTrace = DebugLog.trace("SkuNotRemovableTable", "PaletteInfoDao.getNotRemovablePaletteIds");
        List<String> paletteIds = PaletteInfoDao.getNotRemovablePaletteIds(db);
        paletteTrace.close();

        skus.notRemovableIds.addAll(new HashSet<>(CollectionUtils.concat(patternIds,
                paletteIds)));

        DebugLog.TraceSection patternIdsTrace = DebugLog.trace("SkuNotRemovableTable", "PatternPaletteInfoDao.getPatternIds");
        // Follows the pattern-palette links two steps: first the palettes tied to the
        // not-removable patterns, then every pattern tied to those palettes, so patterns that
        // share a palette with a flagged one are included as well.
        List<String> camouflagePatternIds = PatternPaletteInfoDao.getPatternIds(db, PatternPaletteInfoDao.getPaletteIds(db, patternIds));
        patternIdsTrace.close();

        DebugLog.TraceSection paletteIdsTrace = DebugLog.trace("SkuNotRemovableTable", "PatternPaletteInfoDao.getPaletteIds");
        // Palettes tied to the linked patterns from the previous step, used below to widen the
        // palette-side sku lookup.
        List<String> camouflagePaletteIds = PatternPaletteInfoDao.getPaletteIds(db, camouflagePatternIds);
        paletteIdsTrace.close();

        DebugLog.TraceSection skuIdsTrace = DebugLog.trace("SkuNotRemovableTable", "PatternInfoDao.getSkuIds + PaletteInfoDao.getSkuIds");
        // Each sku lookup runs only when its own flagged list is non-empty, so linked ids alone
        // never add skus; for example, zero flagged patterns with two linked patterns gives no
        // pattern-side sku ids.
        skus.skuIds.addAll(new HashSet<>(CollectionUtils.concat(
                !patternIds.isEmpty() ? PatternInfoDao.getSkuIds(db, CollectionUtils.concat(patternIds, camouflagePatternIds)) :  Collections.emptyList(),
                !paletteIds.isEmpty() ? PaletteInfoDao.getSkuIds(db, CollectionUtils.concat(paletteIds, camouflagePaletteIds)) :  Collections.emptyList())));
        skuIdsTrace.close();
        section.close();

        return skus;
    }
}
