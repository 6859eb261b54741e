/*
 * Holds the colours a palette had before the picker changed them, in one eager singleton with two
 * LinkedHashMaps. Keys join palette guid, subpalette and pattern guid with newlines, so one
 * palette's entries share a prefix and can be found, listed or dropped together. entries holds
 * every saved Entry in save order. pending holds the subset chosen by markPending, under the same
 * keys. The two-argument overloads use the empty subpalette, and nulls count as empty. Entry
 * copies its colour list when built and again when read, so callers never share the kept list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.colorpicker;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery.LipstickResult;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The colours a palette had before the colour picker changed them, kept per palette (and
 * sub-palette) and pattern until they are restored or dropped. Entries can be marked pending: they
 * are the ones a reset writes back.
 */
public final class ColorPickerStore {
    private static final ColorPickerStore INSTANCE = new ColorPickerStore();

    /**
     * Insertion order is save order: save removes the key before putting it, so saving again moves
     * it to the end, where getLatest treats it as newest.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Holds the same Entry objects as entries. remove and removeAll clear both maps, but save
     * leaves this one alone, so a key saved again after markPending keeps the entry it had when
     * marked.
     */
    private final Map<String, Entry> pending = new LinkedHashMap<>();

    private ColorPickerStore() {
    }

    public static ColorPickerStore getInstance() {
        return INSTANCE;
    }

    /** The colours of one palette and pattern, with the lipstick look values when there are some. */
    public static final class Entry {
        private final BeautyMode beautyMode;
        private final String paletteGuid;
        private final String patternGuid;
        private final String subPalette;
        private final List<YMKPrimitiveData.ColorPrimitive> colors;
        private final LipstickResult.LipstickData lipstickData;

        private Entry(Builder builder) {
            beautyMode = builder.beautyMode;
            paletteGuid = builder.paletteGuid;
            patternGuid = builder.patternGuid;
            subPalette = builder.subPalette;
            // The list is rebuilt here, so later changes to the list given to setColors don't
            // reach the entry. lipstickData is kept as the same object.
            colors = copy(builder.colors);
            lipstickData = builder.lipstickData;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        /**
         * Same field as getPaletteGuid; setColorId and setSkuId on the builder write to it too.
         */
        public String getColorId() {
            return getPaletteGuid();
        }

        public String getPatternId() {
            return getPatternGuid();
        }

        public String getSubPalette() {
            return subPalette;
        }

        /** Copies of the colours, typed as the caller keeps them (ColorPrimitive or MakeupColor). */
        @SuppressWarnings("unchecked")
        public <C extends YMKPrimitiveData.ColorPrimitive> List<C> getColors() {
            // C must match what was saved: elements are MakeupColor only where a MakeupColor was
            // given. Reading a plain ColorPrimitive element as MakeupColor throws
            // ClassCastException.
            return (List<C>) copy(colors);
        }

        public LipstickResult.LipstickData getLipstickData() {
            return lipstickData;
        }

        public static final class Builder {
            /**
             * With these defaults, build() works with no setter called: UNDEFINED mode, empty
             * strings and an empty colour list.
             */
            private BeautyMode beautyMode = BeautyMode.UNDEFINED;
            private String paletteGuid = "";
            private String patternGuid = "";
            private String subPalette = "";
            private List<? extends YMKPrimitiveData.ColorPrimitive> colors = Collections.emptyList();
            private LipstickResult.LipstickData lipstickData;

            public Builder setBeautyMode(BeautyMode beautyMode) {
                this.beautyMode = beautyMode;
                return this;
            }

            public Builder setPaletteGuid(String paletteGuid) {
                // null becomes "", so a null id and an empty id give the same key.
                this.paletteGuid = nonNull(paletteGuid);
                return this;
            }

            public Builder setPatternGuid(String patternGuid) {
                this.patternGuid = nonNull(patternGuid);
                return this;
            }

            public Builder setSubPalette(String subPalette) {
                this.subPalette = nonNull(subPalette);
                return this;
            }

            public Builder setColorId(String colorId) {
                return setPaletteGuid(colorId);
            }

            public Builder setPatternId(String patternId) {
                return setPatternGuid(patternId);
            }

            public Builder setSubPaletteIndex(String subPalette) {
                return setSubPalette(subPalette);
            }

            public Builder setMode(BeautyMode beautyMode) {
                return setBeautyMode(beautyMode);
            }

            /** Panels whose colours belong to a SKU (foundation) keep it in the palette's place. */
            public Builder setSkuId(String skuId) {
                return setPaletteGuid(skuId);
            }

            public Builder setColors(List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
                // null becomes an empty list, which copy needs because it reads colors.size().
                this.colors = colors != null ? colors : Collections.<YMKPrimitiveData.ColorPrimitive>emptyList();
                return this;
            }

            public Builder setLipstickData(LipstickResult.LipstickData lipstickData) {
                this.lipstickData = lipstickData;
                return this;
            }

            public Entry build() {
                return new Entry(this);
            }
        }
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    private static List<YMKPrimitiveData.ColorPrimitive> copy(List<? extends YMKPrimitiveData.ColorPrimitive> colors) {
        List<YMKPrimitiveData.ColorPrimitive> out = new ArrayList<>(colors.size());
        for (YMKPrimitiveData.ColorPrimitive color : colors) {
            // A MakeupColor stays a MakeupColor in the copy. Any other colour becomes a plain
            // ColorPrimitive, so other subclasses lose their type.
            out.add(color instanceof YMKPrimitiveData.MakeupColor
                    ? new YMKPrimitiveData.MakeupColor((YMKPrimitiveData.MakeupColor) color)
                    : new YMKPrimitiveData.ColorPrimitive(color));
        }
        return out;
    }

    private static String paletteKey(String paletteGuid, String subPalette) {
        // Newlines separate the parts, and one also follows the subpalette, so a palette's prefix
        // can't match a longer guid. For example, palette A's key begins with A, newline, newline,
        // which is not a prefix of palette AB's key.
        return nonNull(paletteGuid) + "\n" + nonNull(subPalette) + "\n";
    }

    private static String key(String paletteGuid, String subPalette, String patternGuid) {
        return paletteKey(paletteGuid, subPalette) + nonNull(patternGuid);
    }

    public synchronized void save(Entry entry) {
        String key = key(entry.paletteGuid, entry.subPalette, entry.patternGuid);
        // Removing first moves an existing key to the end of the order; put alone would leave it
        // in its old place.
        entries.remove(key);
        entries.put(key, entry);
    }

    public boolean contains(String paletteGuid, String patternGuid) {
        // The empty subpalette here gives the same key as a null one.
        return contains(paletteGuid, patternGuid, "");
    }

    public synchronized boolean contains(String paletteGuid, String patternGuid, String subPalette) {
        return entries.containsKey(key(paletteGuid, subPalette, patternGuid));
    }

    public Entry get(String paletteGuid, String patternGuid) {
        return get(paletteGuid, patternGuid, "");
    }

    public synchronized Entry get(String paletteGuid, String patternGuid, String subPalette) {
        return entries.get(key(paletteGuid, subPalette, patternGuid));
    }

    public <C extends YMKPrimitiveData.ColorPrimitive> List<C> getColors(String paletteGuid, String patternGuid) {
        return getColors(paletteGuid, patternGuid, "");
    }

    /** The kept colours of the palette and pattern; empty when none are kept. */
    public <C extends YMKPrimitiveData.ColorPrimitive> List<C> getColors(String paletteGuid, String patternGuid, String subPalette) {
        Entry entry = get(paletteGuid, patternGuid, subPalette);
        return entry != null ? entry.<C>getColors() : Collections.<C>emptyList();
    }

    public Entry getLatest(String paletteGuid) {
        return getLatest(paletteGuid, "");
    }

    /** The entry last kept for the palette, whatever its pattern; null when none. */
    public synchronized Entry getLatest(String paletteGuid, String subPalette) {
        // Walks every entry and keeps the last match, so the pattern saved most recently for this
        // palette and subpalette wins.
        String prefix = paletteKey(paletteGuid, subPalette);
        Entry latest = null;
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                latest = e.getValue();
            }
        }
        return latest;
    }

    public List<Entry> getAll(String paletteGuid) {
        return getAll(paletteGuid, "");
    }

    public synchronized List<Entry> getAll(String paletteGuid, String subPalette) {
        return select(entries, paletteKey(paletteGuid, subPalette));
    }

    public void markPending(String paletteGuid, String patternGuid) {
        markPending(paletteGuid, patternGuid, "");
    }

    /** The kept entry of the palette and pattern is to be written back (see {@link #getPending}). */
    public synchronized void markPending(String paletteGuid, String patternGuid, String subPalette) {
        String key = key(paletteGuid, subPalette, patternGuid);
        Entry entry = entries.get(key);
        // Nothing is marked unless an entry is already saved under the key, so save has to come
        // first.
        if (entry != null) {
            pending.put(key, entry);
        }
    }

    public List<Entry> getPending(String paletteGuid) {
        return getPending(paletteGuid, "");
    }

    public synchronized List<Entry> getPending(String paletteGuid, String subPalette) {
        // Returned in the order the keys were first marked, since putting an existing key again
        // keeps its place.
        return select(pending, paletteKey(paletteGuid, subPalette));
    }

    public void remove(String paletteGuid, String patternGuid) {
        remove(paletteGuid, patternGuid, "");
    }

    public synchronized void remove(String paletteGuid, String patternGuid, String subPalette) {
        String key = key(paletteGuid, subPalette, patternGuid);
        // Dropped from both maps, so a removed entry is no longer pending either.
        entries.remove(key);
        pending.remove(key);
    }

    public void removeAll(String paletteGuid) {
        removeAll(paletteGuid, "");
    }

    /** Drops everything kept for the palette. */
    public synchronized void removeAll(String paletteGuid, String subPalette) {
        String prefix = paletteKey(paletteGuid, subPalette);
        // The prefix covers every pattern of this palette and subpalette only, since the
        // subpalette is part of the prefix.
        entries.keySet().removeIf(k -> k.startsWith(prefix));
        pending.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public synchronized void clear() {
        entries.clear();
        pending.clear();
    }

    /**
     * Builds a new list in insertion order, empty when nothing matches. Every caller holds the
     * instance lock while it runs.
     */
    private static List<Entry> select(Map<String, Entry> map, String prefix) {
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                out.add(e.getValue());
            }
        }
        return out;
    }
}
