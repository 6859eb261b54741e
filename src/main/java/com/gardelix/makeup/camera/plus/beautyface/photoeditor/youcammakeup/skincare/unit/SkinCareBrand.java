/*
 * Holds an immutable brand record, built either from server brand-list data or as one of two
 * sentinel values. Identity rests on the ID alone: equals and hashCode look only at id, so two
 * instances with the same ID but different names are equal. Name and image URL are never null,
 * because missing values become empty strings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import com.google.common.base.Strings;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.skincare.BrandsResponse;
import com.pf.common.checks.Checks;

public final class SkinCareBrand {
  /**
   * Sentinels with fixed IDs. ALL_BRAND reads its localized label from the app context when this
   * class is initialized.
   */
  public static final SkinCareBrand NULL_BRAND =
      new SkinCareBrand("SKIN_CARE_NULL_BRAND_ID", "SKIN_CARE_NULL_BRAND", "", false);
  public static final SkinCareBrand ALL_BRAND =
      new SkinCareBrand(
          "SKIN_CARE_ALL_BRAND_ID", Globals.getAppContext().getString(R.string.all_brands), "", false);

  static SkinCareBrand fromWrapper(
      final BrandListResponse.BrandWrapper brand,
      BrandsResponse.BrandSummary detail) {
    return new SkinCareBrand(brand, detail);
  }

  private final String id;
  private final String name;
  private final String imageUrl;
  private final boolean enabled;

  /**
   * A null ID fails checkNotNull; a null name or image URL is stored as an empty string.
   */
  private SkinCareBrand(
      final String id, final String name, final String imageUrl, final boolean enabled) {
    this.id = Checks.checkNotNull(id);
    this.name = Strings.nullToEmpty(name);
    this.imageUrl = Strings.nullToEmpty(imageUrl);
    this.enabled = enabled;
  }

  private SkinCareBrand(
      final BrandListResponse.BrandWrapper brand,
      BrandsResponse.BrandSummary summary) {
    // Both the payload and its brand ID must be present, or checkNotNull throws.
    final BrandListResponse.BrandPayload payload =
        Checks.checkNotNull(brand.getPayload());

    id = Checks.checkNotNull(payload.getBrandId());
    // The payload's ID must equal the wrapper's ID. A mismatch, or a null wrapper ID, throws
    // IllegalArgumentException naming both values.
    if (id.equals(brand.getBrandId())) {
      name = Strings.nullToEmpty(payload.getBrandName());
    } else {
      throw new IllegalArgumentException(
          "Server respond wrong ID. id=" + brand.getBrandId() + ", payloadId=" + id);
    }

    this.imageUrl = Strings.nullToEmpty(payload.getBrandImage());
    // The enabled flag comes from the summary's default flag, so summary must not be null.
    this.enabled = summary.isDefault();
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public boolean equals(final Object object) {
    return object instanceof SkinCareBrand && id.equals(((SkinCareBrand) object).id);
  }
}
