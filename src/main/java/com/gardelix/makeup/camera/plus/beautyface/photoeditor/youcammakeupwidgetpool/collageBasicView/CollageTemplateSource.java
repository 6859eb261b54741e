/*
 * Keeps one shared catalog of downloaded collage templates and fills it by reading download
 * folders. Each read lists a folder's template files in name order, builds a CollageTemplate per
 * file from its JSON listing when one is there, records it by guid, and groups it by type and
 * photo count into one of the two public maps. downloadCollages fetches a brand's listing, stores
 * the files and listings on an I/O thread, stamps the time, then rereads the folder so the maps
 * include the new templates. The reading methods are synchronized on the single instance because
 * they all write the same maps.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.collageBasicView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.event.MakeupTemplate;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle;
import com.pf.common.network.Downloader;
import com.pf.common.utility.Log;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.FileUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

/**
 * The collage templates of the save/share collage dialog, read from the folders that
 * {@link CollageTemplateRequest} downloads into (one file per template, named by its guid; a
 * "guid.json" beside it keeps the template's listing). Templates are grouped by type and then by
 * the number of photos they take; the save/share collages take two (before and after).
 */
public final class CollageTemplateSource {

    private static final String TAG = "CollageTemplateSource";
    private static final String METADATA_SUFFIX = ".json";
    private static final String TYPE_MAGAZINE = "magazine";
    /** Photos a before/after collage takes. */
    public static final int TWO_PHOTOS = 2;

    private static final CollageTemplateSource INSTANCE = new CollageTemplateSource();

    public enum ItemType {
        CLASSIC, MAGAZINE
    }

    /** One collage template: its guid, the key the share page reports, its type and its file. */
    public static class CollageTemplate {
        public final String guid;
        public final String key;
        public final ItemType type;
        public final int photoCount;
        public final File file;

        public CollageTemplate(String guid, String key, ItemType type, int photoCount, File file) {
            this.guid = guid;
            this.key = key;
            this.type = type;
            this.photoCount = photoCount;
            this.file = file;
        }
    }

    /** Templates of the SKU, event and brand folders read so far, by type and photo count. */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> templatesByType = new EnumMap<>(ItemType.class);
    /** Templates of the default style, by type and photo count (filled by loadDefaultTemplates). */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> defaultTemplatesByType = new EnumMap<>(ItemType.class);

    /**
     * Every template read from any folder, keyed by guid; a later read of the same guid replaces
     * the entry, and insertion order is kept.
     */
    private final Map<String, CollageTemplate> byGuid = new LinkedHashMap<>();

    private CollageTemplateSource() {
    }

    public static CollageTemplateSource getInstance() {
        return INSTANCE;
    }

    /** Reads the default style's downloaded templates into defaultTemplatesByType. */
    public synchronized void loadDefaultTemplates() {
        List<CollageTemplate> templates = readFolder(CollageTemplateRequest.getFolder(SkuStyle.DEFAULT.getId(), "", ""));
        // Cleared first, so the default map mirrors only what the default folder holds now;
        // templatesByType is never cleared and keeps growing across reads.
        defaultTemplatesByType.clear();
        group(templates, defaultTemplatesByType);
    }

    /** The downloaded templates of the SKU (style) for the share target; also kept in templatesByType. */
    public synchronized List<CollageTemplate> getTemplatesForSku(Long skuId, String shareTarget) {
        // A null SKU falls back to the default style's folder for the same share target.
        List<CollageTemplate> templates = readFolder(CollageTemplateRequest.getFolder(skuId != null ? skuId : SkuStyle.DEFAULT.getId(), "", shareTarget));
        group(templates, templatesByType);
        return templates;
    }

    /** The downloaded collages of the brand for the style. */
    public synchronized List<CollageTemplate> findCollagesByBrand(long styleId, String brandId) {
        List<CollageTemplate> templates = readFolder(brandFolder(styleId, brandId));
        group(templates, templatesByType);
        return templates;
    }

    /** The templates read so far with one of the guids, in the order of the guids. */
    public synchronized List<CollageTemplate> findByGuids(List<String> guids) {
        // A null list gives an empty result; guids that no folder read has met yet are skipped, so
        // the folders must be read first.
        List<CollageTemplate> found = new ArrayList<>();
        if (guids == null) {
            return found;
        }
        for (String guid : guids) {
            CollageTemplate template = byGuid.get(guid);
            if (template != null) {
                found.add(template);
            }
        }
        return found;
    }

    /**
     * Lists the brand's collages for the style from the server (base address from the network
     * settings) and downloads each template with its listing; completes when all are stored.
     */
    public Completable downloadCollages(final long styleId, final String brandId) {
        final File folder = brandFolder(styleId, brandId);
        // The listing is moved to the I/O scheduler before store downloads and writes files. The
        // last-modified time is set only after every template was stored, so a failure leaves it
        // unchanged; the final reread puts the new templates into byGuid and templatesByType.
        return new CollageTemplateRequest.BrandCollagesRequest(0, styleId, "", brandId).execute()
                .observeOn(Schedulers.io())
                .flatMapCompletable(templates -> Completable.fromAction(() -> store(templates, folder)))
                .doOnComplete(() -> CollageTemplateRequest.CollageLastModifiedDateHelper.setLastModified(
                        styleId, "", brandId, System.currentTimeMillis()))
                .andThen(Completable.fromAction(() -> findCollagesByBrand(styleId, brandId)));
    }

    private static File brandFolder(long styleId, String brandId) {
        return CollageTemplateRequest.getFolder(styleId, "", brandId);
    }

    private static void store(Collection<MakeupTemplate> templates, File folder) throws Exception {
        // A failed mkdirs throws, which fails the Completable returned by downloadCollages before
        // anything is downloaded.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Can't create " + folder);
        }
        for (MakeupTemplate template : templates) {
            // Templates without a guid or a download address are skipped, since the guid names the
            // file.
            if (template.getGuid().isEmpty() || template.getDownloadUri().toString().isEmpty()) {
                continue;
            }
            // The listing is written only after the downloader call returns; an exception thrown
            // here ends the loop, and the remaining templates are not stored.
            new Downloader.Builder(template.getDownloadUri(), new File(folder, template.getGuid()))
                    .setFileSize(template.getFileSize())
                    .build()
                    .call();
            FileUtils.writeStringToFile(new File(folder, template.getGuid() + METADATA_SUFFIX), template.getJson(), StandardCharsets.UTF_8);
        }
    }

    /** The templates in a download folder, ordered by guid; a file without listing is a classic template. */
    private List<CollageTemplate> readFolder(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null when the folder is missing or is not a directory, as before any
        // download.
        if (files == null) {
            return Collections.emptyList();
        }
        // Sorting Files orders them by path, and all share one folder, so the list comes out in
        // guid order.
        java.util.Arrays.sort(files);
        List<CollageTemplate> templates = new ArrayList<>();
        for (File file : files) {
            // Subfolders and the ".json" listings are skipped; each template is the file named by
            // the bare guid.
            if (!file.isFile() || file.getName().endsWith(METADATA_SUFFIX)) {
                continue;
            }
            CollageTemplate template = readTemplate(file);
            byGuid.put(template.guid, template);
            templates.add(template);
        }
        return templates;
    }

    private static CollageTemplate readTemplate(File file) {
        String guid = file.getName();
        File metadata = new File(file.getParentFile(), guid + METADATA_SUFFIX);
        if (metadata.isFile()) {
            try {
                MakeupTemplate listing = new MakeupTemplate(FileUtils.readFileToString(metadata, StandardCharsets.UTF_8));

                // "magazine" in any letter case makes a magazine template; any other type is
                // classic.
                ItemType type = TYPE_MAGAZINE.equalsIgnoreCase(listing.getType()) ? ItemType.MAGAZINE : ItemType.CLASSIC;
                // An empty listing key falls back to the guid; every template is counted as taking
                // two photos.
                return new CollageTemplate(guid, listing.getKey().isEmpty() ? guid : listing.getKey(), type, TWO_PHOTOS, file);
            } catch (IOException | JSONException e) {
                // An unreadable or unparsable listing is logged, and the template is still
                // returned, as a classic one keyed by its guid.
                Log.error(TAG, "readTemplate " + metadata, e);
            }
        }
        return new CollageTemplate(guid, guid, ItemType.CLASSIC, TWO_PHOTOS, file);
    }

    private static void group(List<CollageTemplate> templates, Map<ItemType, HashMap<Integer, List<CollageTemplate>>> target) {
        for (CollageTemplate template : templates) {
            // The inner map and list are created on first use: the first magazine template adds
            // MAGAZINE -> {2 -> [it]}.
            HashMap<Integer, List<CollageTemplate>> byCount = target.get(template.type);
            if (byCount == null) {
                byCount = new HashMap<>();
                target.put(template.type, byCount);
            }
            List<CollageTemplate> list = byCount.get(template.photoCount);
            if (list == null) {
                list = new ArrayList<>();
                byCount.put(template.photoCount, list);
            }
            // A guid already in the list is not added again, so reading the same folder twice
            // leaves the groups unchanged and the earlier object stays.
            boolean known = false;
            for (CollageTemplate existing : list) {
                known |= existing.guid.equals(template.guid);
            }
            if (!known) {
                list.add(template);
            }
        }
    }
}
