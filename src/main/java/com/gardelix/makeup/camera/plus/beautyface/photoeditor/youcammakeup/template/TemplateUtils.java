/*
 * Moves makeup templates between XML files and the makeup database. parseTemplate turns the root's
 * child elements into ContentValues rows, look records and needed downloads in a
 * TemplateProcessResult, and saveTemplate writes those rows in one transaction, deleting rows with
 * the same keys first. In the other direction, createTemplate builds a look element from an edit
 * center, template and appendRows add the stored pattern, palette and pairing rows with each Json
 * column expanded into child elements, and write saves the document. createContentZip and
 * exportSku build on this. A volatile flag shared by the static methods marks a pending template
 * update.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.MakeupLookInfo;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateLook;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Makeup templates: the makeup_template.xml of a downloaded item or SKU describes patterns,
 * palettes, the values of patterns on palettes and looks; parsing reads it, saving puts its rows
 * into the makeup database.
 *
 * <p>Template format: a root element whose children are {@code <pattern>}, {@code <palette>},
 * {@code <patternPalette>} and {@code <look>} elements, each with attributes named as the
 * columns of its table (PatternInfo, PaletteInfo, PatternPalette, LookInfo); a {@code <palette>}
 * holds {@code <color color="#RRGGBB" intensity="50"/>} children; {@code <download guid=""
 * type="MAKEUP|ACCESSORY"/>} names a further item the template needs.
 */
public final class TemplateUtils {
    private static final String TAG = "TemplateUtils";

    /** Version of the template format this app reads. */
    public static final float TEMPLATE_VERSION = 14.0f;

    /**
     * The source that updateSku tags imported SKU rows with.
     */
    public static final YMKPrimitiveData.SourceType DEFAULT_SOURCE = YMKPrimitiveData.SourceType.DEFAULT;

    /**
     * Starts false; volatile so that a set by refreshTemplates on one thread is seen by readers on
     * another.
     */
    private static volatile boolean updateRequired;

    private TemplateUtils() {
    }

    public static String createGuid() {
        // A random 36-character UUID string, used for new look guids and for cache file names in
        // newFile.
        return UUID.randomUUID().toString();
    }

    /**
     * A name for a look saved during a one-on-one consultation: "1on1 " and the date, with a
     * number added when a saved look already has that name.
     */
    public static io.reactivex.Single<String> generateOneOnOneLookName() {
        // fromCallable defers the work, so the date is taken and the names are looked up only when
        // the Single is subscribed.
        return io.reactivex.Single.fromCallable(() -> {
            // Locale.US keeps the year-month-day digits ASCII whatever the device language is.
            String base = "1on1 " + new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
            // Only custom looks are checked for a clash.
            List<String> existing = PanelDataCenter.getLookNames(YMKPrimitiveData.SourceType.CUSTOM);
            String name = base;
            // The first free name wins: if the base is taken it tries "base (2)", then "base (3)"
            // and so on, so a copy never gets "(1)".
            for (int i = 2; existing.contains(name); i++) {
                name = base + " (" + i + ")";
            }
            return name;
        });
    }

    /**
     * The index of an accessory pattern's variant: the number its name ends with ("left_2" is 2);
     * 0 for a name without one.
     */
    public static int getVariantIndex(YMKPrimitiveData.PatternPrimitive pattern, String variant) {
        if (variant == null) {
            return 0;
        }
        int end = variant.length();
        int start = end;
        // Walks back over the trailing digits: for "left_2" start stops at index 5, so the
        // substring is "2".
        while (start > 0 && Character.isDigit(variant.charAt(start - 1))) {
            start--;
        }
        try {
            // With no trailing digits start equals end, so "left" gives 0.
            return start < end ? Integer.parseInt(variant.substring(start, end)) : 0;
        } catch (NumberFormatException e) {
            // A digit run too long for an int, such as "mask_99999999999", makes parseInt throw
            // and gives 0.
            return 0;
        }
    }

    /** "#RRGGBB" of a color. */
    public static String toRgbString(int color) {
        // Alpha is masked off and %06X zero-pads in upper case: 0xFF0000FF gives "#0000FF".
        return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
    }

    /** Built-in templates are applied when the database is rebuilt, i.e. while an update is pending. */
    public static boolean isTemplateEnabled() {
        // Reads the same flag as isUpdateRequired.
        return updateRequired;
    }

    public static boolean isUpdateRequired() {
        return updateRequired;
    }

    /** Asks for the templates to be applied again on the next open of the database. */
    public static void refreshTemplates() {
        // Stays set until applyTemplates clears it.
        updateRequired = true;
    }

    /** Makes sure the template tables exist before templates are applied. */
    public static void prepareTemplates(SQLiteDatabase db) {
        // Table creation is left to YmkSchema.create.
        com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkSchema.create(db);
    }

    /** Applies the pending template update; the rows were saved when each template was loaded. */
    public static void applyTemplates(SQLiteDatabase db) {
        // Writes no rows; clearing the flag makes isTemplateEnabled and isUpdateRequired read
        // false until the next refreshTemplates.
        updateRequired = false;
    }

    /** A further item a template needs. */
    public static final class DownloadComponent {
        /**
         * parseTemplate maps the download element's type text through valueOf, so the text must
         * match a constant exactly; anything else throws and is recorded as the parse error.
         */
        public enum Type {
            MAKEUP, ACCESSORY, ID_SYSTEM
        }

        private final String guid;
        private final Type type;
        /**
         * parseTemplate always passes null here.
         */
        private final Object categoryType;
        private final YMKPrimitiveData.SourceType sourceType;

        public DownloadComponent(String guid, Type type, Object categoryType, YMKPrimitiveData.SourceType sourceType) {
            this.guid = guid;
            this.type = type;
            this.categoryType = categoryType;
            this.sourceType = sourceType;
        }

        public String getGuid() {
            return guid;
        }

        public Type getType() {
            return type;
        }

        public Object getCategoryType() {
            return categoryType;
        }

        public YMKPrimitiveData.SourceType getSourceType() {
            return sourceType;
        }
    }

    /** What parsing a template gave: its rows, looks and needed items, or the error. */
    public static final class TemplateProcessResult {
        /**
         * Filled by parseTemplate and read directly by saveTemplate; each row's keys are the
         * element's attribute names, used as the table's columns.
         */
        final List<ContentValues> patterns = new ArrayList<>();
        final List<ContentValues> palettes = new ArrayList<>();
        final List<ContentValues> patternPalettes = new ArrayList<>();
        final List<ContentValues> looks = new ArrayList<>();
        /**
         * One entry per look element, in file order, holding the look guid and the path of its
         * thumbnail beside the template.
         */
        private final List<MakeupLookInfo> lookInfos = new ArrayList<>();
        private final List<DownloadComponent> downloadComponents = new ArrayList<>();
        /**
         * Null on success; saveTemplate returns false without writing when it is set.
         */
        private Throwable error;

        public List<MakeupLookInfo> getLooks() {
            return lookInfos;
        }

        /** The palettes the template defines. */
        public List<ItemGuid> getPaletteInfos() {
            return guids(palettes);
        }

        /** The patterns the template defines. */
        public List<ItemGuid> getPatternInfos() {
            return guids(patterns);
        }

        /**
         * Rows without a GUID value are skipped; the others keep their file order.
         */
        private static List<ItemGuid> guids(List<ContentValues> rows) {
            List<ItemGuid> out = new ArrayList<>();
            for (ContentValues row : rows) {
                String guid = row.getAsString("GUID");
                if (guid != null) {
                    out.add(new ItemGuid(guid));
                }
            }
            return out;
        }

        /** One palette or pattern of a template, known by its guid. */
        public static final class ItemGuid {
            private final String guid;

            ItemGuid(String guid) {
                this.guid = guid;
            }

            public String getGuid() {
                return guid;
            }
        }

        public List<TemplateLook> getTemplateLooks() {
            // Returns an empty, immutable list whatever was parsed; parsed looks are available
            // through getLooks.
            return Collections.emptyList();
        }

        public List<DownloadComponent> getDownloadComponents() {
            // The live list, not a copy.
            return downloadComponents;
        }

        public Throwable getError() {
            return error;
        }
    }

    /**
     * Reads folder + fileName. Every row is tagged with the source; a look gets the fun filter
     * guid and the extra tags. Errors are returned in the result, not thrown.
     */
    public static TemplateProcessResult parseTemplate(String folder, String fileName, YMKPrimitiveData.SourceType sourceType,
                                                      boolean replaceExisting, String funFilterGuid, List<String> extraTags) {
        // Rows parsed before a failure stay in the lists, but the error set in the catch makes
        // saveTemplate skip the whole result.
        TemplateProcessResult result = new TemplateProcessResult();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, fileName));
            // Only direct children of the root are visited; nested colors, masks and effects are
            // read by paletteColors and childrenJson.
            NodeList nodes = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Text, whitespace and comment nodes between elements are skipped.
                if (!(node instanceof Element)) {
                    continue;
                }
                Element element = (Element) node;
                // Every attribute becomes a string column, so the XML decides which columns each
                // row fills.
                ContentValues values = attributes(element);
                switch (element.getTagName()) {
                    case "pattern":
                        // Put after the attributes are copied, so it replaces any Source attribute
                        // the file carries.
                        values.put("Source", sourceType.name());
                        // The pattern's thumbnail beside its template, as a look's.
                        values.put("Json", new org.json.JSONObject(childrenJson(element, "masks", "mask"))
                                .put("thumbnail", new File(folder, values.getAsString("GUID") + "_thumb.png").getPath()).toString());
                        // The Json column holds
                        // {"masks":[...],"thumbnail":"folder/GUID_thumb.png"}; with no GUID
                        // attribute the name becomes "null_thumb.png".
                        result.patterns.add(values);
                        break;
                    case "palette":
                        values.put("Source", sourceType.name());
                        values.put("Json", paletteColors(element));
                        result.palettes.add(values);
                        break;
                    case "patternPalette":
                        values.put("Source", sourceType.name());
                        result.patternPalettes.add(values);
                        break;
                    case "look":
                        values.put("Source", sourceType.name());
                        // A custom source gives the look type "USERMADE"; every other source uses
                        // its own name.
                        values.put("LookType", sourceType == YMKPrimitiveData.SourceType.CUSTOM ? "USERMADE" : sourceType.name());
                        // Null fun filter guid or tag list become empty strings; tags are joined
                        // by commas, so ["a","b"] is stored as "a,b".
                        values.put("Json", new org.json.JSONObject(childrenJson(element, "effects", "effect"))
                                .put("funFilterGuid", funFilterGuid == null ? "" : funFilterGuid)
                                .put("tags", extraTags == null ? "" : android.text.TextUtils.join(",", extraTags)).toString());
                        result.looks.add(values);
                        result.lookInfos.add(new MakeupLookInfo(values.getAsString("GUID"),
                                new File(folder, values.getAsString("GUID") + "_thumb.png").getPath()));
                        break;
                    case "download":
                        // A missing type attribute makes valueOf throw, which ends parsing and is
                        // recorded as the error.
                        result.downloadComponents.add(new DownloadComponent(element.getAttribute("guid"),
                                DownloadComponent.Type.valueOf(element.getAttribute("type")), null, sourceType));
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            Log.error(TAG, "parseTemplate " + folder + fileName, e);
            result.error = e;
        }
        return result;
    }

    /** {"name":[{attributes of each child element with the tag}]}. */
    private static String childrenJson(Element parent, String name, String tag) throws org.json.JSONException {
        org.json.JSONArray array = new org.json.JSONArray();
        // getElementsByTagName searches all descendants, not only direct children, in document
        // order.
        NodeList children = parent.getElementsByTagName(tag);
        for (int i = 0; i < children.getLength(); i++) {
            NamedNodeMap attributes = children.item(i).getAttributes();
            org.json.JSONObject item = new org.json.JSONObject();
            for (int j = 0; j < attributes.getLength(); j++) {
                // Values stay strings: <effect beautyMode="X" pattern="p"/> becomes
                // {"effects":[{"beautyMode":"X","pattern":"p"}]}.
                item.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
            array.put(item);
        }
        return new org.json.JSONObject().put(name, array).toString();
    }

    private static ContentValues attributes(Element element) {
        ContentValues values = new ContentValues();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            values.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        return values;
    }

    private static String paletteColors(Element palette) {
        StringBuilder sb = new StringBuilder("{\"colors\":[");
        NodeList colors = palette.getElementsByTagName("color");
        for (int i = 0; i < colors.getLength(); i++) {
            Element color = (Element) colors.item(i);
            // Any '#' is stripped and one put back, so "336699" and "#336699" both parse; a
            // six-digit color is stored as a signed opaque int, and "#000001" becomes -16777215.
            int rgb = Color.parseColor("#" + color.getAttribute("color").replace("#", ""));
            String intensity = color.getAttribute("intensity");
            // The JSON is built by hand and intensity is written unquoted, so it reads back as a
            // number when it is numeric; a missing intensity becomes 50.
            sb.append(i == 0 ? "" : ",").append("{\"color\":").append(rgb)
                    .append(",\"intensity\":").append(intensity.isEmpty() ? "50" : intensity).append('}');
        }
        return sb.append("]}").toString();
    }

    /** Puts the rows of a parsed template into the database, replacing rows with the same guids. */
    public static boolean saveTemplate(TemplateProcessResult template) {
        SQLiteDatabase db = YmkDatabase.writableDatabase();
        // Returns false and writes nothing when the database is unavailable, the template is null
        // or parsing failed.
        if (db == null || template == null || template.getError() != null) {
            return false;
        }
        // One transaction, so an exception from any delete or insert rolls back all four tables.
        db.beginTransaction();
        try {
            replace(db, "PatternInfo", "GUID", template.patterns);
            replace(db, "PaletteInfo", "GUID", template.palettes);
            replace(db, "LookInfo", "GUID", template.looks);
            // Pairings have no GUID column and are replaced by the pair of pattern and palette
            // guids.
            for (ContentValues values : template.patternPalettes) {
                db.delete(YmkDatabase.queryDatabaseString(db, "PatternPalette"), "PatternGUID=? AND PaletteGUID=?",
                        new String[]{values.getAsString("PatternGUID"), values.getAsString("PaletteGUID")});
                db.insert(YmkDatabase.queryDatabaseString(db, "PatternPalette"), null, values);
            }
            // Marked successful only after every row is written; endTransaction in the finally
            // block then commits, or rolls back if an exception skipped this line.
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    private static void replace(SQLiteDatabase db, String table, String key, List<ContentValues> rows) {
        // The table name is resolved once, through queryDatabaseString, and reused for every row.
        String qualified = YmkDatabase.queryDatabaseString(db, table);
        for (ContentValues values : rows) {
            // Delete then insert per row, so two rows with the same key in one template leave only
            // the last.
            db.delete(qualified, key + "=?", new String[]{values.getAsString(key)});
            db.insert(qualified, null, values);
        }
    }
    // ---- writing templates ----

    private static final String TEMPLATE_FILE_NAME = "makeup_template.xml";

    private static File newFile(String path, String extension) {
        // A given path is used as it is, with no extension added.
        if (path != null && !path.isEmpty()) {
            return new File(path);
        }
        // Otherwise the file is cacheDir/templates/<random guid><extension>, so each call gets a
        // new name.
        File folder = new File(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals.getInstance().getCacheDir(), "templates");
        folder.mkdirs();
        return new File(folder, createGuid() + extension);
    }

    /** Appends the rows of the table whose key is one of the keys, one element each (the Json column as children). */
    private static void appendRows(Document document, Element root, String tag, String table, String keyColumn, java.util.Collection<String> keys)
            throws org.json.JSONException {
        SQLiteDatabase db = YmkDatabase.readableDatabase();
        // Without a readable database nothing is appended, and the template keeps only what the
        // caller added.
        if (db == null) {
            return;
        }
        // LinkedHashSet drops repeated keys but keeps first-seen order, so a pattern used by
        // several effects is written once.
        for (String key : new java.util.LinkedHashSet<>(keys)) {
            // A null key is sent as the text "null"; rows come back in rowid order.
            android.database.Cursor c = db.query(table, null, keyColumn + "=?", new String[]{String.valueOf(key)}, null, null, "rowid");
            try {
                while (c.moveToNext()) {
                    Element element = document.createElement(tag);
                    String json = null;
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String column = c.getColumnName(i);
                        String value = c.getString(i);
                        // The Json column is held back and expanded into child elements; Source is
                        // never written, so the importer's source tags the rows again; null
                        // columns are left out.
                        if ("Json".equals(column)) {
                            json = value;
                        } else if (value != null && !"Source".equals(column)) {
                            element.setAttribute(column, value);
                        }
                    }
                    appendJsonChildren(document, element, json);
                    root.appendChild(element);
                }
            } finally {
                c.close();
            }
        }
    }

    /** Writes the arrays of a row's Json (colors, masks, effects) back as child elements. */
    private static void appendJsonChildren(Document document, Element element, String json) throws org.json.JSONException {
        if (json == null || json.isEmpty()) {
            return;
        }
        org.json.JSONObject object = new org.json.JSONObject(json);
        // Pairs each JSON array name with its child tag; other keys, such as thumbnail,
        // funFilterGuid and tags, are not written.
        String[][] arrays = {{"colors", "color"}, {"masks", "mask"}, {"effects", "effect"}};
        for (String[] array : arrays) {
            org.json.JSONArray items = object.optJSONArray(array[0]);
            for (int i = 0; items != null && i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                Element child = document.createElement(array[1]);
                for (java.util.Iterator<String> names = item.keys(); names.hasNext(); ) {
                    String name = names.next();
                    Object value = item.get(name);
                    // A numeric color is turned back into "#RRGGBB", so -16777215 becomes
                    // "#000001" and parses to the same value on import; every other value goes
                    // through String.valueOf.
                    child.setAttribute(name, "color".equals(name) && value instanceof Number ? toRgbString(((Number) value).intValue()) : String.valueOf(value));
                }
                element.appendChild(child);
            }
        }
    }

    private static String write(Document document, File file) throws Exception {
        // Creates the folders on the path before the transformer opens the file.
        file.getParentFile().mkdirs();
        javax.xml.transform.Transformer transformer = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        // Indentation only affects layout; parseTemplate skips the whitespace text nodes it adds.
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        transformer.transform(new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(file));
        return file.getPath();
    }

    /** A template of the patterns and palettes (with their pairings), and the look element when given. */
    private static Document template(Element look, Document document, java.util.Collection<String> patterns, java.util.Collection<String> palettes)
            throws org.json.JSONException {
        // The root carries the version; children follow in the order patterns, palettes, pairings
        // and then the look.
        Element root = document.createElement("template");
        root.setAttribute("version", String.valueOf(TEMPLATE_VERSION));
        document.appendChild(root);
        appendRows(document, root, "pattern", "PatternInfo", "GUID", patterns);
        appendRows(document, root, "palette", "PaletteInfo", "GUID", palettes);
        // Pairings are selected by pattern guid alone, so every palette paired with a listed
        // pattern is written, even one missing from the palette list.
        appendRows(document, root, "patternPalette", "PatternPalette", "PatternGUID", patterns);
        if (look != null) {
            // The look was created by the same document, so it can be appended without importing.
            root.appendChild(look);
        }
        return document;
    }

    /**
     * Writes the edit center's makeup as a look template (makeup_template.xml format): the look with
     * one effect per feature, and the patterns and palettes it uses. The file goes to the path given,
     * or to a new file in the cache. Returns the file's path.
     */
    public static String createTemplate(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter editCenter,
                                        PanelDataCenter.SupportMode supportMode, String path) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        String lookGuid = editCenter.getLookGuid();
        Element look = document.createElement("look");
        // Keeps the edit center's look guid, or makes a new one when it is null or empty.
        look.setAttribute("GUID", lookGuid == null || lookGuid.isEmpty() ? createGuid() : lookGuid);
        // A null support mode is written as ALL.
        look.setAttribute("SupportMode", (supportMode == null ? PanelDataCenter.SupportMode.ALL : supportMode).name());
        List<String> patterns = new ArrayList<>();
        List<String> palettes = new ArrayList<>();
        for (YMKPrimitiveData.Effect effect : TemplateEffects.buildEffects(editCenter)) {
            // A face contour part is looked up by its subtype so that the part's own palette is
            // read; other effects use the mode's editor.
            com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter.DataEditor editor =
                    effect.getSubType() != null ? editCenter.getEditor(com.pf.ymk.model.ItemSubType.valueOf(effect.getSubType()))
                            : editCenter.getEditor(effect.getBeautyMode());
            // No editor gives an empty palette attribute.
            String palette = editor == null ? "" : editor.getPaletteGuid();
            Element element = document.createElement("effect");
            element.setAttribute("beautyMode", effect.getBeautyMode().name());
            element.setAttribute("pattern", effect.getPatternId());
            element.setAttribute("palette", palette);
            element.setAttribute("subType", effect.getSubType() == null ? "" : effect.getSubType());
            look.appendChild(element);
            // Each effect adds its pattern and palette; repeats are removed when appendRows reads
            // them.
            patterns.add(effect.getPatternId());
            palettes.add(palette);
        }
        return write(template(look, document, patterns, palettes), newFile(path, ".xml"));
    }

    /** The look template of the edit center zipped (as makeup_template.xml), at the path given or in the cache. Returns the zip's path. */
    public static String createContentZip(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter editCenter,
                                          PanelDataCenter.SupportMode supportMode, String path) throws Exception {
        // The XML goes first to a new cache file (null path), so the zip path is only used for the
        // zip.
        File xml = new File(createTemplate(editCenter, supportMode, null));
        File zip = newFile(path, ".zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            // One entry, always named makeup_template.xml whatever the cache file was called.
            out.putNextEntry(new java.util.zip.ZipEntry(TEMPLATE_FILE_NAME));
            java.nio.file.Files.copy(xml.toPath(), out);
            out.closeEntry();
        } finally {
            // The temporary XML is deleted even when zipping fails.
            xml.delete();
        }
        return zip.getPath();
    }

    /** Writes the patterns and palettes of a SKU (with their pairings) as a template in the cache. Returns the file's path. */
    public static String exportSku(String skuGuid) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        List<String> patterns = new ArrayList<>();
        List<String> palettes = new ArrayList<>();
        SQLiteDatabase db = YmkDatabase.readableDatabase();
        if (db != null) {
            // Two passes, one per table; the single-element arrays only name the table to query.
            for (String[] target : new String[][]{{"PatternInfo"}, {"PaletteInfo"}}) {
                // Collects the guids of rows whose SkuGUID matches; a null SKU guid is sent as the
                // text "null".
                android.database.Cursor c = db.query(target[0], new String[]{"GUID"}, "SkuGUID=?", new String[]{String.valueOf(skuGuid)}, null, null, "rowid");
                try {
                    while (c.moveToNext()) {
                        ("PatternInfo".equals(target[0]) ? patterns : palettes).add(c.getString(0));
                    }
                } finally {
                    c.close();
                }
            }
        }
        // No look element is written, and the file always goes to the cache.
        return write(template(null, document, patterns, palettes), newFile(null, ".xml"));
    }

    /** Reads an exported SKU template back into the database (rows with the same guids are replaced). */
    public static io.reactivex.Completable updateSku(String templatePath) {
        return io.reactivex.Completable.fromAction(() -> {
            File file = new File(templatePath);
            // Splits the path so parseTemplate can join it again; rows are tagged with the default
            // source, since exportSku writes no Source column.
            TemplateProcessResult result = parseTemplate(file.getParent(), file.getName(), DEFAULT_SOURCE, true, null, Collections.<String>emptyList());
            // A parse error or an unavailable database makes saveTemplate return false; the thrown
            // exception reaches the subscriber as onError.
            if (!saveTemplate(result)) {
                throw new IllegalStateException("updateSku failed: " + templatePath);
            }
        });
    }

    /** The first color of the group's item whose mask is the mask given (the same image), or 0 when no item has it. */
    public static int findTemplateColor(PanelDataCenter.ItemGroup group, YMKPrimitiveData.Mask mask) {
        for (int i = 0; i < group.size(); i++) {
            YMKPrimitiveData.Mask item = group.get(i);
            // An item matches by identity or by an equal image path; a null mask matches only a
            // null item, through the identity test.
            if (item == mask || (mask != null && item.getImagePath() != null && item.getImagePath().equals(mask.getImagePath()))) {
                List<YMKPrimitiveData.ColorPrimitive> colors = group.getColors(i);
                // The first matching index wins, and its first color is returned; an item without
                // colors gives 0.
                return colors.isEmpty() ? 0 : colors.get(0).getColor();
            }
        }
        return 0;
    }
}
