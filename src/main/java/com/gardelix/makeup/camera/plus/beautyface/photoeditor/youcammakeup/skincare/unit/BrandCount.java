/*
 * Immutable per-brand tally kept in a caller-owned map keyed by brand ID; increment swaps in a new
 * object instead of changing the old one.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit;

import java.util.Map;

public class BrandCount {
  private final String brandName;
  private final int count;

  public BrandCount(String brandName, int count) {
    this.brandName = brandName;
    this.count = count;
  }

  public String getBrandName() {
    return brandName;
  }

  public int getCount() {
    return count;
  }

  /**
   * Brands with an empty ID are skipped. The first sighting stores the brand's name with count 1.
   * Later sightings keep that first stored name and add one, so a count of 2 becomes 3.
   */
  public static void increment(Map<String, BrandCount> brandMap, SkinCareBrand brand) {
    if (!brand.getId().isEmpty()) {
      String key = brand.getId();
      BrandCount value = brandMap.get(key);

      if (value != null) {
        brandMap.put(key, new BrandCount(value.getBrandName(), value.getCount() + 1));
      } else {
        brandMap.put(key, new BrandCount(brand.getName(), 1));
      }
    }
  }
}
