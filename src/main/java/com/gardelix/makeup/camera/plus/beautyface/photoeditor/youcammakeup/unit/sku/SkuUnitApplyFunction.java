/*
 * Wraps the static SkuUnit.applySkuResult as an RxJava Function so it can run as a step on a
 * Boolean stream. The constructor captures every argument except the incoming Boolean. apply then
 * forwards them in a fixed order, with that Boolean last.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateItem;

import java.util.concurrent.atomic.AtomicReference;

public final class SkuUnitApplyFunction implements io.reactivex.functions.Function<Boolean, Object> {
    private final SkuUnit skuUnit;
    /**
     * The three AtomicReference fields are held, not copied, so whatever the caller puts into them
     * before apply runs is what applySkuResult sees.
     */
    private final AtomicReference skuRef;
    private final SkuMetadata metadata;
    private final AtomicReference brandRef;
    private final AtomicReference paletteRef;
    private final TemplateItem templateItem;
    private final boolean flag;

    public SkuUnitApplyFunction(SkuUnit skuUnit,
                         AtomicReference skuRef,
                         SkuMetadata metadata,
                         AtomicReference brandRef,
                         AtomicReference paletteRef,
                         TemplateItem templateItem,
                         boolean flag) {
        this.skuUnit = skuUnit;
        this.skuRef = skuRef;
        this.metadata = metadata;
        this.brandRef = brandRef;
        this.paletteRef = paletteRef;
        this.templateItem = templateItem;
        this.flag = flag;
    }

    @Override
    public Object apply(Boolean aBoolean) throws Exception {
        return SkuUnit.applySkuResult(skuUnit,
                skuRef,
                metadata,
                brandRef,
                paletteRef,
                templateItem,
                flag,
                aBoolean);
    }
}
