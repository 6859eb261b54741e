/*
 * Holds the banner list of a banner service reply and exposes it through two getters that return
 * the same list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.adunit.AdUnitBanners;
import com.pf.common.annotation.ConsultationAnnotation;

import java.util.Collections;
import java.util.List;

/**
 * Parser of the banner service
 */
@ConsultationAnnotation
public class BannerResponse extends GsonBaseResponse {
    /**
     * Starts as the immutable empty list, so both getters return an empty list rather than null
     * when nothing replaces it.
     */
    private final List<AdUnitBanners> result = Collections.emptyList();

    /**
     * Gives the same result as getBanners, and both return the field itself rather than a copy.
     */
    public List<AdUnitBanners> getAdUnitBanners() {
        return getBanners();
    }

    public List<AdUnitBanners> getBanners() {
        return this.result;
    }
}
