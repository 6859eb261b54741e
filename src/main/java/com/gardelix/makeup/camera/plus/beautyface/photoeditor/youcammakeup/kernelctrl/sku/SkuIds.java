/*
 * Holds a collection of SKU ids as given, without copying it; EMPTY is a shared instance with
 * none.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku;

import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

/**
 * <pre>
 * 描述：sku ID集合
 * </pre>
 */
public final class SkuIds {
    static final SkuIds EMPTY = new SkuIds(Collections.<String>emptyList());

    private final Collection<String> ids;

    public SkuIds(Collection<String> ids) {
        this.ids = ids;
    }

    /**
     * True only for two or more ids; an empty collection gives false.
     */
    boolean hasMultiple() {
        return !CollectionUtils.isEmpty(ids) && ids.size() > 1;
    }
}
