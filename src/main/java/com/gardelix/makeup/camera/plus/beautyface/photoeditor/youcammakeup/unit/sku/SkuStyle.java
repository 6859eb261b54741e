/*
 * Holds one makeup style: a name, a numeric id, a code and a localized name, plus a series id and
 * a guid when it is built from SKU metadata. getDisplayName chooses the name the UI shows, and
 * equality uses only the id, name and code.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class SkuStyle {
    /**
     * Fallback style with the no-id value -1 and an empty code and localized name. Its name is
     * read from the resources when the class loads, so Globals must be ready by then.
     */
    public static final SkuStyle DEFAULT = new SkuStyle(Globals.getInstance().getString(R.string.common_perfect_style), -1L, "", "");

    final String name;
    final long id;
    final String code;
    final String localizedName;

    public SkuStyle(String name, long id, String code, String localizedName) {
        this.name = name;
        this.id = id;
        this.code = code;
        this.localizedName = localizedName;
    }

    public SkuStyle(SkuMetadata metadata) {
        this(metadata.getName(), toId(metadata.getId()), metadata.getCode(), metadata.getLocalizedName());
        // The "" initializers of these fields run inside the delegated constructor, so these
        // assignments are not overwritten. Styles from the four-argument constructor keep empty
        // strings.
        this.seriesId = metadata.getSeriesId();
        this.guid = metadata.getGuid();
    }

    /** Metadata ids are numeric strings; anything else counts as no id, -1. */
    private static long toId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    public String getDisplayName() {
        if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isLocalizedNameEnabled()) {
            // A null or empty localized name falls back to name even when the setting is on.
            return TextUtils.isEmpty(localizedName) ? name : localizedName;
        } else {
            return name;
        }
    }

    public long getId() {
        return id;
    }

    /** The series of the metadata this style was built from; empty otherwise. */
    private String seriesId = "";

    public String getSeriesId() {
        return seriesId;
    }

    /** The guid of the SKU this style was built from; empty otherwise. */
    private String guid = "";

    public String getGuid() {
        return guid;
    }

    public String getCode() {
        return code;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SkuStyle skuStyle = (SkuStyle) o;

        // localizedName, seriesId and guid are ignored, so styles that differ only in those fields
        // are equal and share a hash.
        if (id != skuStyle.id) return false;
        if (name != null ? !name.equals(skuStyle.name) : skuStyle.name != null) return false;
        return code != null ? code.equals(skuStyle.code) : skuStyle.code == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits. For id -1, -1 ^ 0x00000000FFFFFFFF is
        // 0xFFFFFFFF00000000, which casts to 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }
}
