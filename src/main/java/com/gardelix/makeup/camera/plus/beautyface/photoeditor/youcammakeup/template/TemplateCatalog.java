/*
 * Turns a JSON template catalog into model objects and pulls out the usable patterns. parseCatalog
 * deserializes the text into a TemplateResponse through the shared Gson instance. getPatterns then
 * walks each TemplateEntry and its TemplateItem payload, keeping only the entries that have an id
 * and a real pattern.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.model.Palette;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.model.Pattern;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.model.Texture;
import com.pf.common.gson.GsonHolder;
import com.pf.common.annotation.GsonModel;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateCatalog {

    /**
     * Malformed JSON surfaces as whatever exception the shared Gson raises; nothing is caught
     * here.
     */
    public static TemplateResponse parseCatalog(String json) {
        return GsonHolder.GSON.fromJson(json, TemplateResponse.class);
    }


    @GsonModel
    public static class TemplateResponse {
        List<TemplateEntry> result;

        /**
         * A null list (the field absent from the JSON) and an empty list both count as empty.
         */
        private boolean isEmpty() {
            return CollectionUtils.isEmpty(result);
        }

        /**
         * An empty catalog returns an immutable empty list, so callers must not add to it;
         * otherwise a new mutable list keeps catalog order.
         */
        public List<Pattern> getPatterns() {
            if (isEmpty())
                return Collections.emptyList();

            List<Pattern> patterns = new ArrayList<>();
            for (TemplateEntry entry : result) {
                if (TextUtils.isEmpty(entry.id))
                    continue;

                TemplateItem item = entry.payload;
                Pattern pattern = item.pattern;
                String patternId = pattern.attr_guid;

                // An entry is dropped when its pattern is the NONE placeholder or lacks a guid;
                // the NONE default appears when the JSON had no pattern.
                if (!item.hasPattern() || TextUtils.isEmpty(patternId))
                    continue;

                patterns.add(pattern);
            }

            return patterns;
        }

    }

    @GsonModel
    public static class TemplateEntry {
        final String id;
        final TemplateItem payload;

        /**
         * Gson builds the entry through this no-arg constructor, so these defaults remain for any
         * field the JSON leaves out.
         */
        public TemplateEntry() {
            this.id = "";
            this.payload = new TemplateItem();
        }
    }

    @GsonModel
    static class TemplateItem {
        final Pattern pattern;
        final Palette palette;
        final Texture texture;


        /**
         * Each part defaults to its NONE placeholder, which is what hasPattern compares against.
         */
        TemplateItem() {
            pattern = Pattern.NONE;
            palette = Palette.NONE;
            texture = Texture.NONE;
        }

        // NONE is the placeholder used when the payload carries no pattern.
        boolean hasPattern() {
            return pattern != Pattern.NONE;
        }
    }
}
