/*
 * Shows or hides up to two seek bars, a contour bar and a highlight bar, based on the SKU items
 * that are applied. Each non-null bar gets an anonymous SkuSeekBarRule. updateVisibility passes
 * the sub type and items to every rule, and a rule hides its bar (GONE) on a match and shows it
 * (VISIBLE) otherwise. CONTOUR and HIGHLIGHT decide through matchesSubType, and any other sub type
 * checks each item through matchesItem.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku;

import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SeekBarUnit;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

class SkuSeekBarGroup {
    /**
     * Rules are kept in constructor order, contour first. A null unit adds no rule, so the list
     * holds zero to two entries.
     */
    private final List<SkuSeekBarRule> handlers = new ArrayList<>(2);

    SkuSeekBarGroup(final SeekBarUnit contour, final SeekBarUnit highlight) {
        if (contour != null) {
            handlers.add(new SkuSeekBarRule(contour) {
                @Override
                boolean matchesItem(final SkuUnit.SkuItem<?> item) {
                    // Matches, and so hides the contour bar, when the SKU manager's
                    // isFirstSliderHidden is true for the item's SKU guid, its item guid and the
                    // SKU's white-list flag.
                    return KernelAccess.INSTANCE.getSkuManager().isFirstSliderHidden(item.getSkuGuid(), item.getItemGuid(), SkuUnit.isWhiteListed(item.getSkuGuid()));
                }

                @Override
                boolean matchesSubType(ItemSubType subType, SkuUnit.SkuItem<?>... items) {
                    for (SkuUnit.SkuItem<?> item : items) {
                        if (item instanceof SkuUnit.Palette) {
                            SkuUnit.Palette palette = (SkuUnit.Palette) item;
                            // A palette with one color, or with one chosen color index, hides the
                            // contour bar outright, but only under CONTOUR. For example, a
                            // one-color palette under HIGHLIGHT falls through to matchesItem
                            // instead.
                            if ((((YMKPrimitiveData.PalettePrimitive) palette.getData()).getColorCount() == 1 || palette.getColorIndexList().size() == 1) && subType == ItemSubType.CONTOUR) {
                                return true;
                            }
                            // Only the first Palette among the items decides. Non-palette items
                            // are passed over, and with no palette the result is false, so the bar
                            // stays visible.
                            return matchesItem(palette);
                        }
                    }
                    return false;
                }
            });
        }
        if (highlight != null) {
            handlers.add(new SkuSeekBarRule(highlight) {
                @Override
                boolean matchesItem(final SkuUnit.SkuItem<?> item) {
                    // This is the same query as the contour rule but through isSecondSliderHidden.
                    // It is reached only for sub types other than CONTOUR and HIGHLIGHT.
                    return KernelAccess.INSTANCE.getSkuManager().isSecondSliderHidden(item.getSkuGuid(), item.getItemGuid(), SkuUnit.isWhiteListed(item.getSkuGuid()));
                }

                @Override
                boolean matchesSubType(ItemSubType subType, SkuUnit.SkuItem<?>... items) {
                    for (SkuUnit.SkuItem<?> item : items) {
                        if (item instanceof SkuUnit.Palette) {
                            SkuUnit.Palette palette = (SkuUnit.Palette) item;
                            if ((((YMKPrimitiveData.PalettePrimitive) palette.getData()).getColorCount() == 1 || palette.getColorIndexList().size() == 1) && subType == ItemSubType.HIGHLIGHT) {
                                return true;
                            }
                            // Under CONTOUR or HIGHLIGHT the highlight bar follows
                            // matchesHighlightItem, which reads the first-slider flag rather than
                            // the second-slider flag.
                            return matchesHighlightItem(palette);
                        }
                    }
                    return false;
                }

                boolean matchesHighlightItem(final SkuUnit.SkuItem<?> item) {
                    return KernelAccess.INSTANCE.getSkuManager().isFirstSliderHidden(item.getSkuGuid(), item.getItemGuid(), SkuUnit.isWhiteListed(item.getSkuGuid()));
                }
            });
        }
    }

    /**
     * With no items, every rule finds no match and shows its bar.
     */
    void updateVisibility(ItemSubType subType, SkuUnit.SkuItem<?>... item) {
        for (SkuSeekBarRule handler : handlers) {
            handler.applyVisibility(subType, item);
        }
    }

    /**
     * Forces every bar to one state without consulting the rules. The next updateVisibility call
     * recomputes them.
     */
    void setAllVisible(boolean visible) {
        for (SkuSeekBarRule handler : handlers) {
            handler.setVisible(visible);
        }
    }

    private static abstract class SkuSeekBarRule {
        private final SeekBarUnit seekBarUnit;

        SkuSeekBarRule(SeekBarUnit seekBarUnit) {
            this.seekBarUnit = seekBarUnit;
        }

        /**
         * A match means hidden, so the visibility is the negation of hasMatchingItem.
         */
        void applyVisibility(ItemSubType subType, SkuUnit.SkuItem<?>... items) {
            setVisible(!hasMatchingItem(subType, items));
        }

        void setVisible(boolean visible) {
            seekBarUnit.setVisibilityState(visible ? View.VISIBLE : View.GONE);
        }

        abstract boolean matchesItem(final SkuUnit.SkuItem<?> item);

        abstract boolean matchesSubType(ItemSubType subType, SkuUnit.SkuItem<?>... items);

        private boolean hasMatchingItem(ItemSubType subType, SkuUnit.SkuItem<?>... items) {

            // special case for contour and highlight
            if (subType != ItemSubType.CONTOUR && subType != ItemSubType.HIGHLIGHT) {
                for (SkuUnit.SkuItem<?> item : items) {
                    if (item.getData() == null) {
                        continue;
                    }
                    if (matchesItem(item)) {
                        return true;
                    }
                }
                return false;
            } else {
                return matchesSubType(subType, items);
            }
        }
    }
}
