/*
 * Builds the rows of a look-details list from a copy of the current look's edit state. The
 * constructor walks the look's beauty modes and wraps each one in a DetailData implementation that
 * reads values from that copy. It then files AdapterItems into a product section (items whose SKU
 * is not the default one) and a detail section, and puts a header first in each section. Each
 * ViewType maps an item to a holder class and layout, and getItemViewType returns the type's
 * ordinal. onBindItem calls the holder's bind, hides the divider on the last row of each section
 * and applies itemsEnabled. A hair-dye row with several colors hosts a nested adapter whose
 * buttons send an event and open a shop or info page.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.editview.savemylook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDetailPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ColorUrlResolver;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuPurchaseHandlerImpl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.BitmapUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ProductInfoLoader;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.VideoConsultationUtility;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.HolderTypeFactory;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.ItemListAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.ng.hairdye2.TwoColorDrawable;
import com.pf.common.AppContext;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import w.MultiColorView;
import w.RoundedColorView;
import w.TintableImageView;
import w.TwoColorGradientView;

/**
 * RecyclerView adapter whose items are AdapterItems and whose holders all extend DetailViewHolder.
 * The item list is fixed by the constructor; afterwards only the enabled flag changes.
 */
public class DetailAdapter extends ItemListAdapter<DetailAdapter.AdapterItem, DetailAdapter.DetailViewHolder> {

    /**
     * Rows of the product section in display order, with the SECTION_PRODUCT header at index 0
     * once any product exists. isLastInSection compares against the last element by identity, so
     * these must be the same AdapterItem objects that are passed to replaceItems.
     */
    private final List<AdapterItem> productItems = new ArrayList<>();
    /**
     * Rows of the detail section, with the SECTION_DETAIL header at index 0 when non-empty. The
     * constructor's loop declares a local list with the same name, so the field is reached there
     * only as this.detailItems.
     */
    private final List<AdapterItem> detailItems = new ArrayList<>();
    /**
     * Applied to every row except PRODUCT rows in onBindItem. PRODUCT rows set their own enabled
     * state from their button visibility.
     */
    private boolean itemsEnabled = true;

    /**
     * Shows both the product and the detail sections.
     */
    public DetailAdapter(@NonNull final Activity activity,
                         @Nullable final DataEditCenter dataEditCenter) {
        this(activity, dataEditCenter, false);
    }

    /**
     * showProductsOnly drops the detail section from the displayed list. Both lists are still
     * built, so isLastInSection keeps working.
     */
    public DetailAdapter(@NonNull final Activity activity,
                         @Nullable final DataEditCenter dataEditCenter,
                         final boolean showProductsOnly) {
        super(activity, Arrays.asList(ViewType.values()));

        // The rows read from a copy of the passed center, so they are not reading the caller's
        // object directly. Consultation mode uses copyForQuickLaunch and otherwise copy is used. A
        // null center gives a new empty DataEditCenter, and the loop then covers whatever modes
        // that center reports.
        final DataEditCenter center;
        if (dataEditCenter != null) {
            center = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ?
                    dataEditCenter.copyForQuickLaunch() : dataEditCenter.copy();
        } else {
            center = new DataEditCenter();
        }

        // The mode list comes from the same source as the copy, so every mode iterated has its
        // editor in the working center.
        final List<BeautyMode> beautyModes = QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() ?
                center.getQuickLaunchBeautyModes() : center.getBeautyModes();
        // Outside consultation mode, the hair-dye SKU set is moved from the passed center onto the
        // working copy. ProductsViewHolder later reads it through
        // getEditCenter().getHairDyeSkuSet() to list one product per SKU guid.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && dataEditCenter != null
                && dataEditCenter.hasBeautyMode(BeautyMode.HAIR_DYE)) {
            center.setHairDyeSkuSet(dataEditCenter.getHairDyeSkuSet());
        }

        // One pass per beauty mode. Most modes yield one row; FACE_CONTOUR yields up to two
        // (contour and highlight). Any mode without a case throws.
        for (final BeautyMode beautyMode : beautyModes) {
            // Local list of this mode's rows; it shadows the field until the section check below
            // decides whether to add them.
            final Collection<AdapterItem> detailItems = new ArrayList<>();
            // Stays null only when FACE_CONTOUR has neither a contour nor a highlight editor; the
            // check after the switch then throws. When both exist, the highlight data is assigned
            // last and is the one the section check inspects.
            DetailData detailData = null;
            switch (beautyMode) {
                case HAIR_DYE:
                    detailData = new HairDyeDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.HAIR_DYE, this));
                    break;
                case EYE_SHADOW:
                    detailData = new EyeShadowDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.EYE_SHADOW, this));
                    break;
                case BLUSH:
                    detailData = new BlushDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.BLUSH, this));
                    break;
                case FACE_CONTOUR:
                    // Contour and highlight are separate rows sharing FACE_CONTOUR_PATTERN, each
                    // created only if its editor exists. Both data classes report
                    // BeautyMode.FACE_CONTOUR, so they read their own editor rather than looking
                    // one up by mode.
                    if (center.getContourEditor() != null) {
                        detailData = new FaceContourDetailData(center);
                        detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.FACE_CONTOUR_PATTERN, this));
                    }
                    if (center.getHighlightEditor() != null) {
                        detailData = new FaceHighlightDetailData(center);
                        detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.FACE_CONTOUR_PATTERN, this));
                    }
                    break;
                case SKIN_TONER:
                    detailData = new SkinToneDetailData(center);
                    // Skin toner is shown with the FOUNDATION holder, which swaps in a fixed
                    // foundation image and the editor's intensity.
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.FOUNDATION, this));
                    break;
                case LIP_STICK:
                    detailData = new LipstickDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.LIPSTICK, this));
                    break;
                case DOUBLE_EYELID:
                    detailData = new DoubleEyelidDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.DOUBLE_EYELID, this));
                    break;
                case FACE_ART:
                    detailData = new FaceArtDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.FACE_ART, this));
                    break;

                case WIG:
                    detailData = new WigDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.WIG, this));
                    break;

                case EYE_BROW:
                    detailData = new EyeBrowDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.EYE_BROW, this));
                    break;
                case EYE_CONTACT:
                    detailData = new EyeContactDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.EYE_CONTACT, this));
                    break;
                case EYE_LINES:
                    detailData = new EyeLinesDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.EYE_LINES, this));
                    break;
                case EYE_LASHES:
                    detailData = new EyeLashesDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.EYE_LASHES, this));
                    break;
                case MUSTACHE:
                    detailData = new MustacheDetailData(center);
                    // Mustache has no dedicated holder; GENERAL_FEATURE gives the plain
                    // ParameterViewHolder with pattern image, colors and first-color intensity.
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.GENERAL_FEATURE, this));
                    break;

                case EYE_WEAR:
                    detailData = new EyewearDetailData(center);
                    // All five accessory modes share the ACCESSORY holder, which shows only the
                    // title and image.
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                case HAIR_BAND:
                    detailData = new HairBandDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                case NECKLACE:
                    detailData = new NecklaceDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                case EARRINGS:
                    detailData = new EarringsDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                case HAT:
                    detailData = new HatDetailData(center);
                    detailItems.add(new AdapterItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;

                default:
                    // A beauty mode with no case here makes construction fail, so adding a mode to
                    // the edit center means adding a case, a data class and possibly a ViewType.
                    throw new IllegalArgumentException();
            }

            // Each row whose SKU is not the default one also gets a product row that shares the
            // same DetailData object. As a result, one look item can appear in both sections.
            for (final AdapterItem adapterItem : detailItems) {
                if (!adapterItem.data.isPurchasable())
                    switch (adapterItem.data.getBeautyMode()) {
                        case HAIR_DYE:
                            // A hair dye with two or more colors becomes a PRODUCTS row, which
                            // lists one nested product per SKU in the hair-dye SKU set. With one
                            // color it is a plain PRODUCT row like the other modes.
                            if (adapterItem.data.getColors().size() > 1) {
                                // For product section
                                productItems.add(new AdapterItem(adapterItem.title, adapterItem
                                        .data,
                                        ViewType.PRODUCTS, this));
                            } else {
                                productItems.add(new AdapterItem(adapterItem.title, adapterItem
                                        .data,
                                        ViewType.PRODUCT, this));
                            }
                            break;
                        default:
                            productItems.add(new AdapterItem(adapterItem.title, adapterItem
                                    .data,
                                    ViewType.PRODUCT, this));
                    }
            }

            // Reached only for FACE_CONTOUR with no contour or highlight editor.
            if (detailData == null) {
                throw new IllegalArgumentException();
            }
            // Decides whether this mode's rows join the detail section; the product rows above are
            // added regardless.
            switch (detailData.getBeautyMode()) {
                case FACE_ART:
                    // Face art is listed only if at least one of its patterns produced a bitmap.
                    // FaceArtDetailData.getBitmaps skips patterns that are missing or marked
                    // hidden-in-room, so an all-hidden set gives no row.
                    if (!detailData.getBitmaps().isEmpty()) {
                        this.detailItems.addAll(detailItems);
                    }
                    break;
                default:
                    // Non-accessory modes are always listed. An accessory is listed only when its
                    // SKU is the default one; an accessory with a brand SKU shows up only in the
                    // product section. For example, a necklace with a non-default SKU gets a
                    // product row but no detail row.
                    if (detailData.isPurchasable() || !detailData.getBeautyMode().isAccessory()) {
                        this.detailItems.addAll(detailItems);
                    }
                    break;
            }
        }

        // The header goes in only when there are real rows, so a section is never just a header.
        // isLastInSection relies on the last element being a real row.
        if (!productItems.isEmpty()) {
            productItems.add(0, new AdapterItem(Globals.getAppContext().getString(R.string
                    .details_product),
                    null, ViewType.SECTION_PRODUCT, this));
        }

        // The detail header text depends on VideoConsultationUtility.isEnabled(), choosing between
        // the shop_the_look and look_details strings.
        if (!this.detailItems.isEmpty()) {
            this.detailItems.add(0, new AdapterItem(
                    VideoConsultationUtility.isEnabled() ?
                            AppContext.getContext().getString(R.string.shop_the_look) :
                            AppContext.getContext().getString(R.string.look_details),
                    null, ViewType.SECTION_DETAIL, this));
        }

        // Product section first, then detail section. In products-only mode the detail rows are
        // not shown, so hasDetailSection returns false.
        if (showProductsOnly) {
            replaceItems(CollectionUtils.concat(productItems));
        } else {
            replaceItems(CollectionUtils.concat(productItems, this.detailItems));
        }
    }

    /**
     * The feature holder types: every ViewType except the two section headers, PRODUCT and
     * PRODUCTS, which gives 15 of the 19 constants.
     */
    public static final List<ViewType> mainViewTypes = ImmutableList.of(
            ViewType.GENERAL_FEATURE,
            ViewType.EYE_SHADOW,
            ViewType.EYE_BROW,
            ViewType.EYE_CONTACT,
            ViewType.EYE_LINES,
            ViewType.EYE_LASHES,
            ViewType.FOUNDATION,
            ViewType.HAIR_DYE,
            ViewType.WIG,
            ViewType.FACE_ART,
            ViewType.FACE_CONTOUR_PATTERN,
            ViewType.ACCESSORY,
            ViewType.BLUSH,
            ViewType.DOUBLE_EYELID,
            ViewType.LIPSTICK
    );

    /**
     * Each constant creates its holder and inflates its layout with attachToRoot false, leaving
     * attachment to the RecyclerView. The base adapter receives values() in declaration order, and
     * getItemViewType returns ordinal(), so both sides follow the same ordering.
     */
    public enum ViewType implements HolderTypeFactory.PaletteViewType<DetailViewHolder> {
        /**
         * Both headers use the same layout and SectionViewHolder. They are separate constants so
         * hasProductSection and hasDetailSection can tell the sections apart.
         */
        SECTION_PRODUCT {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater, @NonNull final ViewGroup parent) {
                return new SectionViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        SECTION_DETAIL {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new SectionViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        /**
         * One product with brand, name, shade, color swatches and purchase or more-info buttons.
         */
        PRODUCT {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new ProductViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_product, parent, false));
            }
        },
        /**
         * A product row holding a nested RecyclerView, used for multi-color hair dye with one
         * entry per SKU.
         */
        PRODUCTS {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new ProductsViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_products, parent, false));
            }
        },
        /**
         * Generic parameter row, used here for mustache.
         */
        GENERAL_FEATURE {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new ParameterViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_SHADOW {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new EyeShadowViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter_eyeshadow,
                                parent, false));
            }
        },
        EYE_BROW {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new EyeBrowViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter_eyebrow,
                                parent, false));
            }
        },
        /**
         * Eye contacts use the shape layout, which ShapeViewHolder reads for its shape image and
         * shape intensity.
         */
        EYE_CONTACT {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new EyeContactViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter_shape,
                                parent, false));
            }
        },
        /**
         * Eye lines, eye lashes, foundation, blush, double eyelid and the generic feature share
         * the plain parameter layout. Their holders differ only in which intensity they print.
         */
        EYE_LINES {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new EyeLinesViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter,
                                parent, false));
            }
        },
        EYE_LASHES {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new EyeLashesViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter,
                                parent, false));
            }
        },
        FOUNDATION {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new FoundationViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        WIG {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new WigViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter_wig, parent, false));
            }
        },
        FACE_ART {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new FaceArtViewHolder(layoutInflater
                        .inflate(R
                                .layout.view_item_detail_parameter_face_art, parent, false));
            }
        },
        /**
         * Contour and highlight rows both use this type; their holder is a PaletteViewHolder with
         * a color chooser.
         */
        FACE_CONTOUR_PATTERN {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new FaceContourViewHolder(layoutInflater
                        .inflate(R
                                        .layout.view_item_detail_parameter_face_contour,
                                parent, false));
            }
        },
        HAIR_DYE {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new HairDyeViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter_hair_dye,
                                parent, false));
            }
        },
        ACCESSORY {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new AccessoryViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter_accessory,
                                parent, false));
            }
        },
        BLUSH {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new BlushViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        DOUBLE_EYELID {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new DoubleEyelidViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        LIPSTICK {
            @NonNull
            @Override
            public DetailViewHolder createViewHolder(@NonNull final LayoutInflater layoutInflater,
                                                     @NonNull final ViewGroup parent) {
                return new LipstickViewHolder(layoutInflater
                        .inflate(R.layout.view_item_detail_parameter_lipstick, parent, false));
            }
        },
        ;
    }

    /**
     * Read-only view of one beauty mode's state for a single row. The implementations below
     * compute each value on demand from the edit center, PanelDataCenter and SkuManager2, with no
     * caching, so each bind reads current data.
     */
    public interface DetailData {

        @NonNull
        String getTitle();

        @NonNull
        BeautyMode getBeautyMode();

        @Nullable
        Bitmap getImage();

        @Nullable
        SkuUnit.SkuItem<?> getSkuPattern();

        @NonNull
        List<Bitmap> getBitmaps();

        @NonNull
        List<YMKPrimitiveData.ColorPrimitive> getPatternColors();

        @NonNull
        List<YMKPrimitiveData.ColorPrimitive> getColors();

        @NonNull
        SkuMetadata getSkuMetadata();

        /**
         * Alias of getSkuMetadata.
         */
        default SkuMetadata getSku() {
            return getSkuMetadata();
        }

        /** The guid of the applied pattern item; empty when none is applied. */
        default String getItemGuid() {
            SkuUnit.SkuItem<?> pattern = getSkuPattern();
            return pattern != null ? pattern.getItemGuid() : "";
        }

        @NonNull
        String getBrandName();

        @NonNull
        String getProductName();

        @Nullable
        Bitmap getBitmap();

        @Nullable
        Pair<PointF, PointF> getGradientColors();

        @NonNull
        String getSkuName();

        @NonNull
        String getDescription();

        int getColorCount();

        int getIntensity();

        boolean isPurchasable();

        @NonNull
        SkuMetadata.ItemInfo getProductInfo();

        @NonNull
        DataEditCenter.DataEditor getLookData();

        @NonNull
        YMKPrimitiveData.LipstickStyle.Style getLipstickStyle();

        @NonNull
        ItemSubType getItemSubType();

        DataEditCenter getEditCenter();

        /** The edit setting shown by this row. */
        default DataEditCenter.DataEditor getSetting() {
            return getLookData();
        }

        /** The two points of the picture's crop, as used for the gradient. */
        default Pair<PointF, PointF> getCropPoints() {
            return getGradientColors();
        }

        /**
         * Returns the same object as getProductInfo, typed as the item.
         */
        default SkuMetadata.Item getSkuItem() {
            return getProductInfo();
        }

        /**
         * SKU type string taken from the metadata.
         */
        default String getSkuType() {
            return getSkuMetadata().getType();
        }

        default String getProductIcon() {
            // Icon path for the row's SKU guid, looked up with the flag false.
            return SkuManager2.getInstance().getProductIcon(getSkuMetadata().getGuid(), false);
        }

        /** The shade's display name, else its name. */
        default String getShadeName() {
            SkuMetadata.ItemInfo info = getProductInfo();
            return !TextUtils.isEmpty(info.getDisplayName()) ? info.getDisplayName() : info.getName();
        }

    }

    /**
     * Shared defaults for the data classes: the editor is looked up by beauty mode, and images,
     * names and descriptions come from that editor's pattern, palette and SKU metadata.
     * getColorCount, getIntensity, getLipstickStyle, isGeneralEyebrow and getMainIntensity throw
     * unless a subclass overrides them. Holders call them only for types whose data class does.
     */
    private abstract static class BaseDetailData implements DetailData {
        /**
         * The adapter's working center, shared by every row built in one constructor call.
         */
        DataEditCenter editCenter;

        BaseDetailData(final DataEditCenter editCenter) {
            this.editCenter = editCenter;
        }

        @Nullable
        @Override
        public Bitmap getImage() {
            // First entry of getBitmaps, or null when the pattern is not found. Subclasses that
            // override getBitmaps change this too.
            final List<Bitmap> array = getBitmaps();
            return !array.isEmpty() ? array.get(0) : null;
        }

        protected boolean shouldCropBitmap() {
            return false;
        }

        @NonNull
        @Override
        public List<Bitmap> getBitmaps() {
            // A single thumbnail for the editor's pattern guid, or an empty list when
            // PanelDataCenter has no such pattern.
            final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(
                    getLookData().getPatternGuid());
            return pattern != null ? Collections.singletonList(AssetUtils.loadBitmap(pattern
                    .getThumbnail())) : Collections
                    .emptyList();
        }

        @NonNull
        @Override
        public List<YMKPrimitiveData.ColorPrimitive> getPatternColors() {
            // The editor's own colors. getColors returns these unless a subclass replaces them
            // with palette or selected colors.
            return getLookData().getColors();
        }

        @NonNull
        @Override
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return getPatternColors();
        }

        @NonNull
        @Override
        public SkuMetadata getSkuMetadata() {
            return getLookData().getSkuMetadata();
        }

        @NonNull
        @Override
        public String getBrandName() {
            return getSkuMetadata().getBrandName();
        }

        @NonNull
        @Override
        public String getProductName() {
            // Prefers the long name and falls back to the short name when the long one is empty.
            return !TextUtils.isEmpty(getSkuMetadata().getLongName()) ?
                    getSkuMetadata().getLongName() : getSkuMetadata().getName();
        }

        @Nullable
        @Override
        public Bitmap getBitmap() {
            // Loads the image at getSkuName. When shouldCropBitmap is true, the result keeps the
            // top 75%; for example, a 200x160 image becomes 200x120. A missing image returns null
            // without cropping.
            final Bitmap image = AssetUtils.loadBitmap(getSkuName());
            return shouldCropBitmap() && image != null ?
                    Bitmap.createBitmap(image, 0, 0, image.getWidth(), (int) (image.getHeight
                            () * .75)) : image;
        }

        @Nullable
        @Override
        public Pair<PointF, PointF> getGradientColors() {
            // Gradient endpoints in unit coordinates, reaching down to 0.75 to match the 75% crop
            // used by getBitmap.
            return new Pair<>(new PointF(0f, 0f), new PointF(1f, 0.75f));
        }

        @NonNull
        @Override
        public String getSkuName() {
            // Path of the SKU's image. The whitelist check decides which lookup SkuManager2 uses
            // for this guid.
            return SkuManager2.getInstance().getSkuImagePath(getSkuMetadata().getGuid(), SkuUnit
                    .isSkuInWhiteList(getSkuMetadata().getGuid()));
        }

        @NonNull
        @Override
        public String getDescription() {
            // Finds the palette for the editor's palette guid and returns "" when there is none.
            // The name is the item display name from SkuManager2 when it is non-empty, otherwise
            // the palette's own name.
            final YMKPrimitiveData.PalettePrimitive displayName = PanelDataCenter.getPalette(
                    getLookData().getPaletteGuid());
            if (displayName == null) {
                return "";
            }
            final String displayNameModelName = SkuManager2.getInstance().getItemDisplayName(displayName.getSkuGuid(),
                    displayName.getGuid(), SkuUnit.isSkuInWhiteList(displayName.getSkuGuid()));
            return TextUtils.isEmpty(displayNameModelName) ?
                    displayName.getName() : displayNameModelName;
        }

        @Override
        public int getColorCount() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getIntensity() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isPurchasable() {
            // True when SkuManager2 treats the metadata as its default SKU. The constructor uses
            // this to keep such rows out of the product section, and PaletteViewHolder uses it to
            // choose between intensity text and chooser-only display.
            return SkuManager2.isDefaultSku(getSkuMetadata());
        }

        @NonNull
        @Override
        public SkuMetadata.ItemInfo getProductInfo() {
            // Dereferences getSkuPattern(), so it needs a subclass that returns a non-null item.
            // DoubleEyelid, Mustache and FaceArt return null.
            return SkuManager2.getInstance().getItemInfo(getSkuMetadata().getGuid(), getSkuPattern(
            ).getGuid(), SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid()));
        }

        /**
         * Resolved through the application context, so it does not depend on the activity.
         */
        protected String getString(final int resId) {
            return Globals.getAppContext().getString(resId);
        }

        @NonNull
        @Override
        public DataEditCenter.DataEditor getLookData() {
            // Editor for this row's mode. Contour and highlight override this because they share
            // one mode but have separate editors.
            return editCenter.getEditor(getBeautyMode());
        }

        @Nullable
        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            throw new UnsupportedOperationException("getStyle is not " +
                    "implemented");
        }

        @NonNull
        @Override
        public ItemSubType getItemSubType() {
            // Only contour and highlight report a sub-type.
            return ItemSubType.NONE;
        }

        @Override
        public DataEditCenter getEditCenter() {
            return this.editCenter;
        }

        public boolean isGeneralEyebrow() {
            throw new UnsupportedOperationException();
        }

        @NonNull
        public String getPatternName() {
            // Returns the pattern's thumbnail path rather than a display name, or "" when the
            // pattern is missing. ParameterDetailData uses it as the SKU image path.
            final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(
                    getLookData().getPatternGuid());

            return pattern != null ? pattern.getThumbnail() : "";
        }

        public int getMainIntensity() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Hair dye row: palette SKU item, a fixed hair icon as the image, and the 75% crop.
     */
    private static final class HairDyeDetailData extends BaseDetailData {

        HairDyeDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_hair_color).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_DYE;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            // Built from the editor's palette guid, so it depends on the working center having a
            // hair-dye editor.
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @NonNull
        @Override
        public String getSkuName() {
            // Falls back to the fixed hair icon path when SkuManager2 gives an empty image path.
            return TextUtils.isEmpty(super.getSkuName()) ? SkuSetUnit
                    .HAIR_SKU_ICON_PATH :
                    super.getSkuName();
        }

        @Nullable
        @Override
        public Bitmap getImage() {
            // Ignores the pattern thumbnail and loads the fixed hair icon, keeping its top 75% as
            // getBitmap does.
            final Bitmap image = AssetUtils.loadBitmap(SkuSetUnit
                    .HAIR_SKU_ICON_PATH);
            return shouldCropBitmap() && image != null ?
                    Bitmap.createBitmap(image, 0, 0, image.getWidth(), (int) (image.getHeight() * .75)) : image;
        }

        @Override
        protected boolean shouldCropBitmap() {
            return true;
        }
    }

    /**
     * Base for accessories: the SKU item is a Pattern2 keyed by pattern guid. The image also
     * serves as the product bitmap, the gradient spans the full square, and the SKU name is the
     * pattern thumbnail path.
     */
    private abstract static class ParameterDetailData extends BaseDetailData {

        ParameterDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            // Pattern2 built from the editor's pattern guid; getDescription below looks the
            // pattern up again through this item's guid.
            return new SkuUnit.Pattern2(getSkuMetadata(), getLookData().getPatternGuid());
        }

        @Nullable
        @Override
        public Bitmap getBitmap() {
            return getImage();
        }

        @Nullable
        @Override
        public Pair<PointF, PointF> getGradientColors() {
            return new Pair<>(new PointF(0f, 0f), new PointF(1f, 1f));
        }

        @NonNull
        @Override
        public String getSkuName() {
            return getPatternName();
        }

        @NonNull
        @Override
        public String getDescription() {
            final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(getSkuPattern().getGuid());
            // Returns the pattern's SKU detail description, or "" when the pattern or its detail
            // is missing.
            return pattern != null ? (pattern.getSkuDetail() != null ? pattern.getSkuDetail().getDescription() : "") : "";
        }
    }

    /**
     * Double eyelid has no SKU item; its row shows the pattern image, colors and the editor's
     * intensity.
     */
    private static final class DoubleEyelidDetailData extends BaseDetailData {

        DoubleEyelidDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eyelid).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.DOUBLE_EYELID;
        }

        @Override
        public int getIntensity() {
            // The editor's intensity narrowed to int for the percent label.
            return (int) getLookData().getIntensity();
        }

        @Nullable
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return null;
        }
    }

    /**
     * Contour row: reads the contour editor directly, shows the palette image with its top 70%
     * kept, and lists only the currently selected color.
     */
    private static final class FaceContourDetailData extends BaseDetailData {

        FaceContourDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_contour_face).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Nullable
        @Override
        public Bitmap getBitmap() {
            final Bitmap image = AssetUtils.loadBitmap(getSkuName());
            // Keeps the top 70%; for example, a 100x100 palette image becomes 100x70. Returns null
            // if the image fails to load.
            return image != null ? Bitmap.createBitmap(image, 0, 0, image
                    .getWidth(), (int) (image
                    .getHeight() * .7)) : null;
        }

        @NonNull
        @Override
        public Pair<PointF, PointF> getGradientColors() {
            // Gradient endpoints reaching to 0.7, matching the 70% crop above.
            return new Pair<>(new PointF(0f, 0f), new PointF(1f, 0.7f));
        }

        @NonNull
        @Override
        public String getSkuName() {
            // Image path for the SKU and palette guid pair.
            return SkuManager2.getInstance().getPaletteImagePath(getSkuMetadata().getGuid(),
                    getSkuPattern().getGuid(), SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid()));
        }

        @NonNull
        @Override
        public String getDescription() {
            final YMKPrimitiveData.PalettePrimitive displayName = PanelDataCenter
                    .getPalette(getLookData().getPaletteGuid());
            if (displayName == null) {
                return "";
            }
            final String displayNameModelName = SkuManager2.getInstance().getItemDisplayName(displayName.getSkuGuid(),
                    displayName.getGuid(),
                    SkuUnit.isSkuInWhiteList(displayName.getSkuGuid()));
            // Uses the palette's display name when set, otherwise the item name SkuManager2
            // reports for the SKU and palette.
            return TextUtils.isEmpty(displayNameModelName) ?
                    SkuManager2.getInstance().getItemName(getSkuMetadata().getGuid(),
                            getSkuPattern().getGuid(),
                            SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid())) :
                    displayNameModelName;
        }

        @NonNull
        @Override
        public ItemSubType getItemSubType() {
            return ItemSubType.CONTOUR;
        }

        @NonNull
        @Override
        public DataEditCenter.DataEditor getLookData() {
            // The contour editor, instead of the base lookup by mode, since highlight shares
            // BeautyMode.FACE_CONTOUR.
            return editCenter.getContourEditor();
        }

        @NonNull
        @Override
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            final DataEditCenter.PaletteDataEditor dataEditor = editCenter.getContourEditor();
            final List<YMKPrimitiveData.ColorPrimitive> list = new ArrayList<>();
            // Adds the selected color only when the index is non-negative and within range. With
            // three colors, index 1 yields [color 1], while index -1 or 3 yields an empty list.
            if (!CollectionUtils.isEmpty(dataEditor.getColors())
                    && dataEditor.getSelectedColorIndex() > -1
                    && dataEditor.getColors().size() > dataEditor.getSelectedColorIndex()) {
                list.add(dataEditor.getColors().get(dataEditor.getSelectedColorIndex()));
            }
            return list;
        }
    }

    /**
     * Highlight row: like contour but reads the highlight editor. It keeps the base gradient
     * points reaching to 0.75.
     */
    private static final class FaceHighlightDetailData extends BaseDetailData {

        FaceHighlightDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_face_highlight).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Nullable
        @Override
        public Bitmap getBitmap() {
            final Bitmap image = AssetUtils.loadBitmap(getSkuName());
            return image != null ? Bitmap.createBitmap(image, 0, 0, image
                    .getWidth(), (int) (image
                    .getHeight() * .7)) : null;
        }

        @NonNull
        @Override
        public String getSkuName() {
            return SkuManager2.getInstance().getPaletteImagePath(getSkuMetadata().getGuid(),
                    getSkuPattern().getGuid(), SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid()));
        }

        @NonNull
        @Override
        public String getDescription() {
            final YMKPrimitiveData.PalettePrimitive displayName = PanelDataCenter
                    .getPalette(getLookData().getPaletteGuid());
            if (displayName == null) {
                return "";
            }
            final String displayNameModelName = SkuManager2.getInstance().getItemDisplayName(displayName.getSkuGuid(),
                    displayName.getGuid(), SkuUnit.isSkuInWhiteList(displayName.getSkuGuid()));
            return TextUtils.isEmpty(displayNameModelName) ?
                    SkuManager2.getInstance().getItemName(getSkuMetadata().getGuid(),
                            getSkuPattern().getGuid(), SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid())) :
                    displayNameModelName;
        }

        @NonNull
        @Override
        public ItemSubType getItemSubType() {
            return ItemSubType.HIGHLIGHT;
        }

        @NonNull
        @Override
        public DataEditCenter.DataEditor getLookData() {
            // The highlight editor; the constructor creates this row only when it is non-null.
            return editCenter.getHighlightEditor();
        }

        @NonNull
        @Override
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            // The same bounds-checked pick of the selected color as the contour row, taken from
            // the highlight editor.
            final DataEditCenter.PaletteDataEditor dataEditor = editCenter.getHighlightEditor();
            final List<YMKPrimitiveData.ColorPrimitive> list = new ArrayList<>();
            if (!CollectionUtils.isEmpty(dataEditor.getColors())
                    && dataEditor.getSelectedColorIndex() > -1
                    && dataEditor.getColors().size() > dataEditor.getSelectedColorIndex()) {
                list.add(dataEditor.getColors().get(dataEditor.getSelectedColorIndex()));
            }
            return list;
        }
    }

    /**
     * Skin toner row: palette SKU item, editor intensity, and the 75% crop. Its holder replaces
     * the image with a fixed foundation asset.
     */
    private static final class SkinToneDetailData extends BaseDetailData {

        SkinToneDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_skin_whiten
            ).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.SKIN_TONER;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Override
        public int getIntensity() {
            return (int) getLookData().getIntensity();
        }

        @Override
        protected boolean shouldCropBitmap() {
            return true;
        }
    }

    /**
     * Blush row: colors come from the SKU palette rather than the editor, together with the editor
     * intensity and the 75% crop.
     */
    private static final class BlushDetailData extends BaseDetailData {

        BlushDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_complexion).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.BLUSH;
        }

        @NonNull
        @Override
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            // The palette's color list for the SKU and palette guid, in place of the editor's
            // getColors.
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid())
                    .getColorList();
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Override
        public int getIntensity() {
            return (int) getLookData().getIntensity();
        }

        @Override
        protected boolean shouldCropBitmap() {
            return true;
        }
    }

    /**
     * Lipstick row: palette colors, editor intensity, and a style looked up by palette guid that
     * decides whether the two-color gradient is shown.
     */
    private static final class LipstickDetailData extends BaseDetailData {

        LipstickDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_lip_stick).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.LIP_STICK;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Override
        public int getIntensity() {
            return (int)getLookData().getIntensity();
        }

        @NonNull
        @Override
        public List<YMKPrimitiveData.ColorPrimitive> getColors() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid())
                    .getColorList();
        }

        @NonNull
        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            // Looks up the style by palette guid. When none is found, fromName receives "", and
            // the result of that is whatever fromName maps it to.
            final YMKPrimitiveData.LipstickStyle lipstickStyle = PanelDataCenter
                    .getLipstickStyle(getLookData().getPaletteGuid());
            return YMKPrimitiveData.LipstickStyle.Style
                    .fromName(lipstickStyle != null ? lipstickStyle.getName() : "");
        }

        @Override
        protected boolean shouldCropBitmap() {
            return true;
        }
    }

    /**
     * Eye lash row: palette SKU item, editor intensity, 75% crop.
     */
    private static final class EyeLashesDetailData extends BaseDetailData {

        EyeLashesDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_lashes).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LASHES;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Override
        public int getIntensity() {
            return (int) getLookData().getIntensity();
        }

        @Override
        protected boolean shouldCropBitmap() {
            return true;
        }
    }

    /**
     * Eye line row: palette SKU item, editor intensity, 75% crop.
     */
    private static final class EyeLinesDetailData extends BaseDetailData {

        EyeLinesDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_lines).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LINES;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Override
        public int getIntensity() {
            return (int) getLookData().getIntensity();
        }

        @Override
        protected boolean shouldCropBitmap() {
            return true;
        }
    }

    /**
     * Eye contact row: Pattern2 SKU item. Size and intensity come from the eye-contact editor, and
     * the description comes from the pattern's display name.
     */
    private static final class EyeContactDetailData extends BaseDetailData {

        EyeContactDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_CONTACT;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Pattern2(getSkuMetadata(), getLookData().getPatternGuid());
        }

        @Override
        public int getColorCount() {
            // The editor's size, returned as the color count. EyeContactViewHolder prints it as
            // the shape percentage.
            return (int) editCenter.getEyeContactEditor().getSize();
        }

        @Override
        public int getIntensity() {
            return (int) editCenter.getEyeContactEditor().getIntensity();
        }

        @NonNull
        @Override
        public String getDescription() {
            // Returns "" when the pattern is missing. Otherwise it uses the pattern's display name
            // and falls back to the item name for the SKU and pattern.
            final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(getLookData().getPatternGuid());
            if (pattern == null) {
                return "";
            }
            final String displayNameModelName = SkuManager2.getInstance().getItemDisplayName(pattern.getSkuGuid(), pattern.getGuid(),
                    SkuUnit.isSkuInWhiteList(pattern.getSkuGuid()));
            return TextUtils.isEmpty(displayNameModelName) ?
                    SkuManager2.getInstance().getItemName(getSkuMetadata().getGuid(), getSkuPattern().getGuid(),
                            SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid())) :
                    displayNameModelName;
        }

        @Override
        protected boolean shouldCropBitmap() {
            return true;
        }
    }

    /**
     * Eyebrow row: palette SKU item plus the eyebrow editor's main, shape, arch and thickness
     * intensities and its arch-mode flag.
     */
    private static final class EyeBrowDetailData extends BaseDetailData {

        EyeBrowDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_brow).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_BROW;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Override
        public boolean isGeneralEyebrow() {
            // True when the pattern guid equals the literal "Eyebrow_general". EyeBrowViewHolder
            // then clears the pattern image and shows the common_original text instead.
            return "Eyebrow_general".equals(getLookData().getPatternGuid());
        }

        @Override
        public int getMainIntensity() {
            return editCenter.getEyebrowEditor().getMainIntensity();
        }

        @Override
        public int getIntensity() {
            return (int)editCenter.getEyebrowEditor().getIntensity();
        }

        /**
         * Chooses which controls EyeBrowViewHolder shows: arch, shape and thickness texts in arch
         * mode, otherwise the shape image and main intensity.
         */
        public boolean isArchMode() {
            return editCenter.getEyebrowEditor().isArchMode();
        }

        public int getShapeIntensity() {
            return editCenter.getEyebrowEditor().getShapeIntensity();
        }

        public int getArchIntensity() {
            return editCenter.getEyebrowEditor().getArchIntensity();
        }

        public int getThicknessIntensity() {
            return editCenter.getEyebrowEditor().getThicknessIntensity();
        }

        @Override
        protected boolean shouldCropBitmap() {
            return true;
        }
    }

    /**
     * Eye shadow row: palette image cropped to its top 70% with matching gradient points, and a
     * description from the palette's display name.
     */
    private static final class EyeShadowDetailData extends BaseDetailData {

        EyeShadowDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_eye_shadow).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_SHADOW;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Palette(getSkuMetadata(), getLookData().getPaletteGuid());
        }

        @Nullable
        @Override
        public Bitmap getBitmap() {
            final Bitmap image = AssetUtils.loadBitmap(getSkuName());

            // Keeps the top 70%, or returns null when loading fails.
            return image != null ? Bitmap.createBitmap(image, 0, 0, image
                    .getWidth(), (int) (image
                    .getHeight() * .7)) : null;
        }

        @NonNull
        @Override
        public Pair<PointF, PointF> getGradientColors() {
            return new Pair<>(new PointF(0f, 0f), new PointF(1f, 0.7f));
        }

        @NonNull
        @Override
        public String getSkuName() {
            // Image path for the SKU and palette guid pair.
            return SkuManager2.getInstance().getPaletteImagePath(getSkuMetadata().getGuid(),
                    getSkuPattern().getGuid(), SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid()));
        }

        @NonNull
        @Override
        public String getDescription() {
            final YMKPrimitiveData.PalettePrimitive displayName = PanelDataCenter.getPalette(
                    getLookData().getPaletteGuid());
            if (displayName == null) {
                return "";
            }
            final String displayNameModelName = SkuManager2.getInstance().getItemDisplayName(displayName.getSkuGuid(),
                    displayName.getGuid(), SkuUnit.isSkuInWhiteList(displayName.getSkuGuid()));
            return TextUtils.isEmpty(displayNameModelName) ? SkuManager2.getInstance().getItemName(getSkuMetadata()
                    .getGuid(), getSkuPattern().getGuid(), SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid())) :
                    displayNameModelName;
        }
    }

    /**
     * Wig row: Pattern2 SKU item, intensity from the wig editor, an uncropped SKU image, and a
     * description from the pattern's SKU detail.
     */
    private static final class WigDetailData extends BaseDetailData {

        WigDetailData(final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.makeup_mode_hair).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.WIG;
        }

        @NonNull
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return new SkuUnit.Pattern2(getSkuMetadata(), getLookData().getPatternGuid());
        }

        @Override
        public int getIntensity() {
            // WigViewHolder prints 100 minus this value.
            return (int) editCenter.getWigEditor().getIntensity();
        }

        @Nullable
        @Override
        public Bitmap getBitmap() {
            // Always the SKU image; the pattern thumbnail is not used here.
            final String skuName = SkuManager2.getInstance().getSkuImagePath(
                            getSkuMetadata().getGuid(), SkuUnit.isSkuInWhiteList(getSkuMetadata().getGuid()));
            return AssetUtils.loadBitmap(skuName);
        }

        @NonNull
        @Override
        public Pair<PointF, PointF> getGradientColors() {
            return new Pair<>(new PointF(0f, 0f), new PointF(1f, 1f));
        }

        @NonNull
        @Override
        public String getDescription() {
            final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(
                    getSkuPattern().getGuid());
            // "" when the pattern or its SKU detail is missing.
            return pattern != null ? (pattern.getSkuDetail() != null ?
                    pattern.getSkuDetail().getDescription() : "") : "";
        }
    }

    /**
     * Base holder for feature rows: binds title, pattern image, color swatches and a percent
     * label. Subclasses reuse bind and then override individual views.
     */
    static class ParameterViewHolder extends FeatureViewHolder {
        final TextView intensityText;
        final ImageView patternImage;
        final MultiColorView multiColorView;
        final TwoColorGradientView gradientView;
        /**
         * The list last passed to bindColors; getColor reads from it, so getColor is valid only
         * after bindColors.
         */
        List<YMKPrimitiveData.ColorPrimitive> colors;

        public ParameterViewHolder(final View itemView) {
            super(itemView);
            intensityText = (TextView) findView(R.id.details_intensity);
            patternImage = (ImageView) findView(R.id.details_pattern_image);
            multiColorView = (MultiColorView) findView(R.id.details_colors);
            gradientView = (TwoColorGradientView) findView(R.id.details_gradient_colors);
        }

        @Override
        void bind(final AdapterItem item) {
            final DetailData data = item.data;
            // Title, image, colors, then intensity. Subclasses that call super.bind first and set
            // intensityText afterwards replace the label this writes.
            titleText.setText(item.title);
            patternImage.setImageBitmap(data.getImage());
            bindColors(data.getColors());
            intensityText.setText(formatIntensity(data));
        }

        String formatIntensity(final DetailData data) {
            // Intensity of the first pattern color, or 0 when there are none; for example, colors
            // with intensities [60, 30] give "60%".
            return (data.getPatternColors().isEmpty() ? 0 : data.getPatternColors().get(0)
                    .getIntensity()) + "%";
        }

        int getColor(final int index) {
            return colors.get(index).getColor();
        }

        void bindColors(final List<YMKPrimitiveData.ColorPrimitive> colors) {
            this.colors = colors;

            // Chooses the swatch layout by color count: one color fills the background, and two to
            // four colors are passed to setColors (three with an extra 0.7f). With zero or more
            // than four colors, only a warning is logged and the view keeps what it had.
            switch (colors.size()) {
                case 1:
                    multiColorView.setBackgroundColor(getColor(0));
                    break;
                case 2:
                    multiColorView.setColors(getColor(0), getColor(1));
                    break;
                case 3:
                    multiColorView.setColors(getColor(0), getColor(1), getColor(2), 0.7f);
                    break;
                case 4:
                    multiColorView.setColors(getColor(0), getColor(1), getColor(2), getColor(3));
                    break;
                default:
                    Log.warn("DetailAdapter", "colors is empty", new IllegalArgumentException());
                    break;
            }
        }

        void setGradientColors(final int leftColor, final int rightColor) {
            gradientView.setColors(leftColor, rightColor);
        }

        void setGradientVisible(final boolean visible) {
            // INVISIBLE keeps the gradient's space in the layout.
            gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        void bindGradient(final List<YMKPrimitiveData.ColorPrimitive> colors, @NonNull final YMKPrimitiveData.LipstickStyle.Style style) {
            // Fewer than two colors, or a single-color style, hides the gradient. Otherwise it
            // runs from the first to the second color; for example, a two-color style with [red,
            // pink] shows a red-to-pink gradient.
            if (colors.size() < 2) {
                setGradientVisible(false);
            } else if (!style.isSingleColor()) {
                setGradientColors(colors.get(0).getColor(), colors.get(1).getColor());
                setGradientVisible(true);
            } else {
                setGradientVisible(false);
            }
        }
    }

    /**
     * Hair-dye holder: draws color textures into a two-color view instead of flat swatches.
     */
    static class HairDyeViewHolder extends ParameterViewHolder {
        private final View twoColorView;
        private final View colorsContainer;

        public HairDyeViewHolder(final View itemView) {
            super(itemView);
            twoColorView = findView(R.id.twoColorView);
            colorsContainer = findView(R.id.details_colors_container);
        }

        @Override
        void bind(final AdapterItem item) {
            super.bind(item);
            // Hides the flat swatch container. With two or more colors, the intensity label is
            // hidden too, since the two-color view shows the dye.
            colorsContainer.setVisibility(View.GONE);
            List<YMKPrimitiveData.ColorPrimitive> colors = item.data.getColors();
            if (!CollectionUtils.isEmpty(colors) && colors.size() > 1) {
                intensityText.setVisibility(View.GONE);
            }
        }

        @Override
        void bindColors(final List<YMKPrimitiveData.ColorPrimitive> colors) {
            // Replaces the parent's swatch logic and skips an empty list. If every texture path
            // already resolves, the view is drawn at once; otherwise the textures are prepared
            // first.
            if (!CollectionUtils.isEmpty(colors)) {
                if (allColorsCached(colors)) {
                    setBackgroundForColors(colors);
                } else {
                    // The result is observed on the main thread because setBackgroundForColors
                    // touches views. doFinally runs after success or error, so drawing is
                    // attempted either way; a texture that still fails to decode is skipped.
                    VenusHelper.getInstance().prepareColorTextures(colors).observeOn(AndroidSchedulers.mainThread()).doOnError(throwable -> Log.error("DetailAdapter", "initHairDyeColorThumbnails failed: ", throwable)).doFinally(() -> {
                        setBackgroundForColors(colors);
                    }).subscribe(RxCallbacks.onSuccess(success -> Log.debug("DetailAdapter", "initHairDyeColorThumbnails success: " + success)));
                }
            }
        }

        /**
         * True only if each color's texture URL and key resolve to a non-empty path. An empty
         * iterable yields true.
         */
        static boolean allColorsCached(@NonNull final Iterable<YMKPrimitiveData.ColorPrimitive> colors) {
            for (final YMKPrimitiveData.ColorPrimitive color : colors) {
                if (TextUtils.isEmpty(ColorUrlResolver.resolve(color.getTextureUrl(), color.getTextureKey()))) {
                    return false;
                }
            }
            return true;
        }

        void setBackgroundForColors(final List<YMKPrimitiveData.ColorPrimitive> colors) {
            // One color draws the same texture on both halves, two colors draw one each, and other
            // counts draw nothing. If either decode returns null, the background is left
            // unchanged.
            switch (colors.size()) {
                case 1:
                    final Bitmap circle1 = BitmapFactory.decodeFile(ColorUrlResolver
                            .resolve(colors.get
                                    (0).getTextureUrl(), colors.get(0).getTextureKey()));
                    if (circle1 != null) {
                        twoColorView.setBackground(new TwoColorDrawable(circle1, circle1));
                    }
                    break;
                case 2:
                    final Bitmap circle2 = BitmapFactory.decodeFile(ColorUrlResolver
                            .resolve(colors.get
                                    (0).getTextureUrl(), colors.get(0).getTextureKey()));
                    final Bitmap circle3 = BitmapFactory.decodeFile(ColorUrlResolver
                            .resolve(colors.get
                                    (1).getTextureUrl(), colors.get(1).getTextureKey()));
                    if (circle2 != null && circle3 != null) {
                        twoColorView.setBackground(new TwoColorDrawable(circle2, circle3));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lipstick holder: adds a color mask, gloss overlay and style gradient over the parameter row.
     */
    static class LipstickViewHolder extends ParameterViewHolder {

        private final TintableImageView colorMask;
        private final View glossMask;

        public LipstickViewHolder(final View itemView) {
            super(itemView);
            colorMask = (TintableImageView) findView(R.id.colorItemMask);
            glossMask = findView(R.id.colorGlossMask);
        }

        @Override
        void bind(final AdapterItem item) {
            // After the parent binds, intensity switches to the editor value and the gradient
            // follows the lipstick style.
            super.bind(item);
            final DetailData detail = item.data;
            patternImage.setImageBitmap(detail.getImage());
            intensityText.setText(detail.getIntensity() + "%");
            bindGradient(detail.getColors(), detail.getLipstickStyle());
            // Need to bind colorMask & glossMask
            final LipstickDetailData lipstickData = (LipstickDetailData) detail;
            bindLipstick(lipstickData.getLookData().getPaletteGuid(), lipstickData
                            .getLookData().getPatternGuid(),
                    item);
        }

        void bindLipstick(final String colorId,
                          final String patternId,
                          @NonNull final AdapterItem item) {
            // Returns early when either guid is empty, so the masks keep whatever a previous bind
            // set on this reused holder.
            final Activity activity = item.adapter.getActivity();
            if (TextUtils.isEmpty(colorId) || TextUtils.isEmpty(patternId)) {
                return;
            }
            // Mask path chosen by the lipstick type of the pattern guid, then loaded through the
            // activity's image loader.
            final String colorName = YMKPrimitiveData.LipstickType.fromPatternGuid(
                    patternId).getMaskPath();
            final BitmapDrawable colorDrawable = ActivityImageLoader
                    .forActivity(activity)
                    .getDrawable(colorName);
            // A holographic pattern whose mask loaded gets a tinted mask plus the gloss overlay.
            // Any other case hides the gloss and shows the mask untinted, or a null bitmap when
            // none loaded.
            if (YMKPrimitiveData.isHolographic(patternId) && colorDrawable != null) {
                final YmkDatabaseQuery.LipstickResult.LipstickData holoData = PanelDataCenter
                        .getLipstickData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC
                                        .getGuid(), colorId);
                // The database lookup returns the EMPTY sentinel when there is no entry, compared
                // by identity; the default overlay color is used then.
                final int defaultOverlay = holoData !=
                        YmkDatabaseQuery.LipstickResult.EMPTY ?
                        holoData.getColor() : YMKPrimitiveData.DEFAULT_OVERLAY_COLOR;
                setTintedBitmap(colorDrawable.getBitmap(), defaultOverlay);
                final BitmapDrawable glossDrawable = ActivityImageLoader.forActivity
                                (activity)
                        .getDrawable(YMKPrimitiveData.getGlossMaskName());
                setGlossBitmap(glossDrawable != null ? glossDrawable.getBitmap
                        () : null);
            } else {
                hideGloss();
                setColorBitmap(colorDrawable != null ? colorDrawable.getBitmap() : null);
            }
        }

        /**
         * Skipped when the layout has no color mask view.
         */
        void setTintedBitmap(Bitmap bitmap, final int color) {
            if (colorMask != null) {
                colorMask.setImageBitmap(bitmap);
                colorMask.setColorFilter(ColorStateList.valueOf(color));
            }
        }

        void setColorBitmap(Bitmap bitmap) {
            if (colorMask != null) {
                colorMask.setImageDrawable(new BitmapDrawable(colorMask.getContext()
                        .getResources(), bitmap));
                // Clears any tint left by an earlier holographic bind on this reused holder.
                colorMask.resetTint();
            }
        }

        void setGlossBitmap(Bitmap bitmap) {
            if (glossMask != null) {
                glossMask.setBackground(new BitmapDrawable(glossMask.getContext()
                        .getResources(), bitmap));
                // Made visible here because hideGloss may have set it to GONE on an earlier bind.
                glossMask.setVisibility(View.VISIBLE);
            }
        }

        void hideGloss() {
            if (glossMask != null) {
                glossMask.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Double eyelid holder: replaces the parent's intensity with the editor's value.
     */
    static class DoubleEyelidViewHolder extends ParameterViewHolder {

        public DoubleEyelidViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        void bind(final AdapterItem item) {
            super.bind(item);
            intensityText.setText(item.data.getIntensity() + "%");
        }
    }

    /**
     * Blush holder: replaces the parent's intensity with the editor's value.
     */
    static class BlushViewHolder extends ParameterViewHolder {

        public BlushViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        void bind(final AdapterItem item) {
            super.bind(item);
            intensityText.setText(item.data.getIntensity() + "%");
        }
    }

    /**
     * Wig holder: prints the inverted intensity and toggles the color area by the wig's model
     * mode.
     */
    static class WigViewHolder extends ParameterViewHolder {
        private View colorsContainer;
        private View intensityPlaceHolder;

        public WigViewHolder(final View itemView) {
            super(itemView);
            colorsContainer = findView(R.id.details_colors_container);
            intensityPlaceHolder = findView(R.id.details_intensity_place_holder);
        }

        @Override
        void bind(final AdapterItem item) {
            super.bind(item);
            intensityText.setText(formatIntensity(item.data));
            setWigVisibility(item);
        }

        @Override
        String formatIntensity(final DetailData data) {
            // Inverted scale; an intensity of 30 prints "70%".
            return ((100 - data.getIntensity()) + "%");
        }

        private void setWigVisibility(final AdapterItem item) {
            // If the SKU item is not a Pattern2, the cast fails, a warning is logged and
            // Pattern2.DEFAULT is used.
            SkuUnit.Pattern2 wigPattern = SkuUnit.Pattern2.DEFAULT;
            try {
                wigPattern = (SkuUnit.Pattern2) item.data.getSkuPattern();
            } catch (Exception e) {
                Log.warn("DetailAdapter", "Wig data item should be a pattern!!!", e);
            }
            // A COLORED wig hides the color swatches and shows the intensity placeholder instead;
            // other modes do the reverse.
            final boolean isColored = ((YMKPrimitiveData.PatternPrimitive) wigPattern.getPrimitive()).getWigModelMode() ==
                    YMKPrimitiveData.WigModelMode.COLORED;
            colorsContainer.setVisibility(isColored ? View.GONE : View.VISIBLE);
            intensityPlaceHolder.setVisibility(isColored ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Accessory holder: title and image only; the parent bind is not called, so colors and
     * intensity are never set.
     */
    static class AccessoryViewHolder extends ParameterViewHolder {

        public AccessoryViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        void bind(AdapterItem item) {
            DetailData data = item.data;
            titleText.setText(item.title);
            patternImage.setImageBitmap(data.getImage());
        }
    }

    /**
     * Face-art holder: up to three thumbnails, one per visible pattern.
     */
    static class FaceArtViewHolder extends ParameterViewHolder {
        final ImageView patternImage1;
        final ImageView patternImage2;
        final ImageView patternImage3;
        final List<ImageView> patternImages;

        public FaceArtViewHolder(final View itemView) {
            super(itemView);
            patternImage1 = (ImageView) findView(R.id.details_pattern_image1);
            patternImage2 = (ImageView) findView(R.id.details_pattern_image2);
            patternImage3 = (ImageView) findView(R.id.details_pattern_image3);
            patternImages = Arrays.asList(patternImage1, patternImage2, patternImage3);
        }

        @Override
        void bind(final AdapterItem item) {
            final List<Bitmap> patternImages = item.data.getBitmaps();
            titleText.setText(item.title);
            // Shows one slot per bitmap; a fourth bitmap would index past the three-slot list.
            for (int i = 0; i < patternImages.size(); i++) {
                bindPatternImage(i, patternImages.get(i));
            }
        }

        void bindPatternImage(final int index, final Bitmap bitmap) {
            patternImages.get(index).setVisibility(View.VISIBLE);
            patternImages.get(index).setImageBitmap(bitmap);
        }
    }

    /**
     * Foundation holder: replaces the pattern image with a fixed asset and shows the editor's
     * intensity.
     */
    static class FoundationViewHolder extends ParameterViewHolder {

        public FoundationViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        void bind(final AdapterItem item) {
            super.bind(item);
            patternImage.setImageBitmap(AssetUtils.loadBitmap(
                    "assets://makeup/skintoner/pattern_foundation.png"));
            intensityText.setText(item.data.getIntensity() + "%");
        }
    }

    /**
     * Eye lash holder: replaces the parent's intensity with the editor's value.
     */
    static class EyeLashesViewHolder extends ParameterViewHolder {

        public EyeLashesViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        void bind(final AdapterItem item) {
            super.bind(item);
            intensityText.setText(item.data.getIntensity() + "%");
        }
    }

    /**
     * Eye line holder: replaces the parent's intensity with the editor's value.
     */
    static class EyeLinesViewHolder extends ParameterViewHolder {

        public EyeLinesViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        void bind(final AdapterItem item) {
            super.bind(item);
            intensityText.setText(item.data.getIntensity() + "%");
        }
    }

    /**
     * Palette holder: a color chooser plus up to five per-color intensity labels. The chooser is
     * built in the constructor through the subclass's createChooserBuilder.
     */
    abstract static class PaletteViewHolder extends ParameterViewHolder {
        static final List<Integer> INTENSITY_IDS = ImmutableList.of(
                R.id.colorIntensity1,
                R.id.colorIntensity2,
                R.id.colorIntensity3,
                R.id.colorIntensity4,
                R.id.colorIntensity5
        );

        final List<TextView> intensityTexts = new ArrayList<>();
        /**
         * A field initializer, so it runs after the parent constructor has stored itemView for
         * findView.
         */
        final View intensityContainer = findView(R.id.intensity_text_container);
        final ColorChooserPanel colorChooser;

        public PaletteViewHolder(final View itemView) {
            super(itemView);
            for (final int intensityResId : INTENSITY_IDS) {
                intensityTexts.add((TextView) findView(intensityResId));
            }
            colorChooser = createChooserBuilder().build();
        }

        @Override
        void bind(final AdapterItem item) {
            final DetailData data = item.data;
            titleText.setText(item.title);
            patternImage.setImageBitmap(data.getImage());
            // For HAIR_DYE and EYE_SHADOW, a default-SKU item shows swatches with intensities. A
            // non-default one shows only the chooser colors and hides the intensity labels. Other
            // modes always show intensities.
            switch (data.getBeautyMode()) {
                case HAIR_DYE:
                case EYE_SHADOW:
                    if(item.data.isPurchasable()) {
                        bindColors(item.data.getColors());
                        intensityContainer.setVisibility(View.VISIBLE);
                    } else {
                        colorChooser.setColors(item.data.getColors());
                        intensityContainer.setVisibility(View.GONE);
                    }
                    break;
                default:
                    bindColors(item.data.getColors());
                    intensityContainer.setVisibility(View.VISIBLE);
            }

        }

        @Override
        void bindColors(List<YMKPrimitiveData.ColorPrimitive> colors) {
            // Fills the chooser and one label per color, and hides the rest. With three colors,
            // labels 0 to 2 show their intensities, and labels 3 and 4 are hidden with "0%".
            colorChooser.setColors(colors);
            for (int i = 0; i < intensityTexts.size(); i++) {
                intensityTexts.get(i).setVisibility(i < colors.size() ? View.VISIBLE : View.GONE);
                intensityTexts.get(i).setText((i < colors.size() ?
                        colors.get(i).getIntensity() : 0) + "%");
            }
        }

        /**
         * Called from the parent constructor body before the subclass constructor finishes, so
         * implementations must use only itemView and not subclass fields.
         */
        abstract ColorChooserPanel.ColorChooserBuilder createChooserBuilder();
    }

    static class FaceContourViewHolder extends PaletteViewHolder {

        FaceContourViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        ColorChooserPanel.ColorChooserBuilder createChooserBuilder() {
            // Shine mask only, with no normal-state drawable, starting with no colors.
            Drawable colorMask = itemView.getResources().getDrawable(R.drawable
                    .colorbtn_eyeshadow_color_shine);
            return new ColorChooserPanel.ColorChooserBuilder(itemView)
                    .setColorMask(colorMask).setColors(Collections.emptyList());
        }
    }

    static class EyeShadowViewHolder extends PaletteViewHolder {

        public EyeShadowViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        ColorChooserPanel.ColorChooserBuilder createChooserBuilder() {
            // Eye shadow enables the normal-state drawable as well as the shine mask, and starts
            // empty.
            Drawable colorNorm = itemView.getResources().getDrawable(R.drawable
                    .colorbtn_eyeshadow_color);
            Drawable colorMask = itemView.getResources().getDrawable(R.drawable
                    .colorbtn_eyeshadow_color_shine);
            return new ColorChooserPanel.ColorChooserBuilder(itemView)
                    .enableColorNormal().setColorNormal(colorNorm).setColorMask(colorMask).setColors(Collections.emptyList());
        }
    }

    /**
     * Shape holder: binds the row itself without calling the parent bind, and prints getIntensity
     * rather than the first pattern color.
     */
    static class ShapeViewHolder extends ParameterViewHolder {
        final ImageView shapeImage;
        final TextView shapeIntensityText;

        public ShapeViewHolder(final View itemView) {
            super(itemView);
            shapeImage = (ImageView) findView(R.id.details_shape_image);
            shapeIntensityText = (TextView) findView(R.id.details_shape_intensity);
        }

        @Override
        void bind(AdapterItem item) {
            titleText.setText(item.title);
            patternImage.setImageBitmap(item.data.getImage());
            bindColors(item.data.getColors());
            intensityText.setText(formatIntensity(item.data));
        }

        @Override
        String formatIntensity(final DetailData data) {
            return (data.getIntensity() + "%");
        }
    }

    /**
     * Eye-contact holder: fixed shape asset, size shown as the shape percentage, and the contact
     * intensity.
     */
    static class EyeContactViewHolder extends ShapeViewHolder {

        public EyeContactViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        void bind(AdapterItem item) {
            super.bind(item);
            final DetailData data = item.data;
            shapeImage.setImageBitmap(AssetUtils.loadBitmap(
                    "assets://makeup/misc/strenth_eyecontact.png"));
            shapeIntensityText.setText(data.getColorCount() + "%");
            intensityText.setText(data.getIntensity() + "%");
        }
    }

    /**
     * Eyebrow holder: shows the original label for the general eyebrow, and arch, shape and
     * thickness texts in arch mode.
     */
    static class EyeBrowViewHolder extends ShapeViewHolder {
        final TextView patternText;
        final TextView archText;
        final TextView shapeText;
        final TextView thicknessText;

        public EyeBrowViewHolder(final View itemView) {
            super(itemView);
            patternText = (TextView) findView(R.id.details_pattern_text);
            archText = (TextView) findView(R.id.arch_intensity);
            shapeText = (TextView) findView(R.id.shape_intensity);
            thicknessText = (TextView) findView(R.id.thick_intensity);
        }

        @SuppressLint("SetTextI18n")
        @Override
        void bind(AdapterItem item) {
            super.bind(item);
            // The cast holds because EYE_BROW rows are only created with EyeBrowDetailData.
            final EyeBrowDetailData data = (EyeBrowDetailData) item.data;
            patternImage.setImageBitmap(data.isGeneralEyebrow() ? null : item.data.getImage());
            patternText.setText(data.isGeneralEyebrow() ? AppContext.getContext()
                    .getString(R.string.common_original) : "");
            shapeImage.setImageBitmap(AssetUtils.loadBitmap(
                    "assets://makeup/misc/strenth_eyebrowahape.png"));
            shapeIntensityText.setText(data.getMainIntensity() + "%");
            archText.setText(AppContext.getContext().getString(R.string.eyebrow_arch) + " " + data
                    .getArchIntensity() + "%");
            shapeText.setText(AppContext.getContext().getString(R.string.beautifier_shape) + " " + data
                    .getShapeIntensity() + "%");
            thicknessText.setText(AppContext.getContext().getString(R.string.eyebrow_thickness) + " " +
                    data.getThicknessIntensity() + "%");

            // Arch mode shows the three detailed texts and hides the shape image and main
            // intensity; otherwise the reverse.
            shapeImage.setVisibility(data.isArchMode() ? View.GONE : View.VISIBLE);
            shapeIntensityText.setVisibility(data.isArchMode() ? View.GONE : View.VISIBLE);
            archText.setVisibility(data.isArchMode() ? View.VISIBLE : View.GONE);
            shapeText.setVisibility(data.isArchMode() ? View.VISIBLE : View.GONE);
            thicknessText.setVisibility(data.isArchMode() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Header holder: sets only the title; data is null for header items.
     */
    static class SectionViewHolder extends DetailViewHolder {
        final TextView titleText;

        public SectionViewHolder(final View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.details_section_title);
        }

        @Override
        void bind(AdapterItem item) {
            titleText.setText(item.title);
        }
    }

    /**
     * Single-product holder: brand image, names, shade, swatches and the purchase or more-info
     * buttons.
     */
    static class ProductViewHolder extends FeatureViewHolder {
        final ImageView brandImage;
        final TextView brandName;
        final TextView productName;
        final TextView shadeNameTop;
        final TextView shadeName;
        final View purchaseButton;
        final View moreInfoButton;

        ProductViewHolder(final View itemView) {
            super(itemView);
            brandImage = (ImageView) findView(R.id.details_brand_image);
            brandName = (TextView) findView(R.id.details_brand_name);
            productName = (TextView) findView(R.id.details_product_long_name);
            shadeNameTop = (TextView) findView(R.id.details_shade_long_name_top);
            shadeName = (TextView) findView(R.id.details_shade_long_name);
            purchaseButton = findView(R.id.details_purchase);
            moreInfoButton = findView(R.id.details_more_info);
        }

        @Override
        void bind(final AdapterItem item) {
            titleText.setText(item.title);
            brandImage.setImageBitmap(item.data.getBitmap());
            brandName.setText(item.data.getBrandName());
            productName.setText(item.data.getProductName());
            shadeNameTop.setText(item.data.getDescription());
            shadeName.setText(item.data.getDescription());
            SkuUnit.SkuItem<?> sku = item.data.getSkuPattern();
            // Purchase shows only for a shoppable, non-external SKU. More info shows when purchase
            // is hidden and the SKU has a more-info URL, product info or an external shop. For
            // example, an external shoppable SKU shows more info but not purchase.
            boolean shouldShowPurchaseBtn = sku.isShoppable() && !sku.isExternalShop();
            boolean shouldShowMoreInfoBtn = !shouldShowPurchaseBtn
                    && (sku.hasMoreInfoUrl() || sku.hasProductInfo() || sku.isExternalShop());

            // In consultation mode, both buttons also require the current brand to have a valid
            // subscription.
            if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                boolean validSubscription =
                        ConsultationModeUnit.getCurrentBrand().hasValidSubscription();
                shouldShowPurchaseBtn &= validSubscription;
                shouldShowMoreInfoBtn &= validSubscription;
            }
            purchaseButton.setVisibility(shouldShowPurchaseBtn ? View.VISIBLE : View.GONE);
            moreInfoButton.setVisibility(shouldShowMoreInfoBtn ? View.VISIBLE : View.GONE);
            // The row is enabled only while a button is visible, which is why onBindItem does not
            // apply itemsEnabled to PRODUCT rows.
            itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE
                    || moreInfoButton.getVisibility() == View.VISIBLE);
            final List<YMKPrimitiveData.ColorPrimitive> colors = item
                    .data.getColors();
            // One swatch per color, and slots beyond the count are hidden. An empty color list
            // leaves the swatches and shade labels as a previous bind set them.
            if (!CollectionUtils.isEmpty(colors)) {
                for (int i = 0; i < ColorChooserPanel.colorChooserIds.size(); i++) {
                    View container = findView(ColorChooserPanel.colorChooserIds.get(i));
                    if (container != null) {
                        if (i < colors.size()) {
                            container.setVisibility(View.VISIBLE);
                            RoundedColorView colorView = (RoundedColorView) container.findViewById(R.id.colorView);
                            colorView.setColor(colors.get(i).getColor());
                        } else {
                            container.setVisibility(View.GONE);
                        }
                    }
                }
                // more than one color for the item
                if (colors.size() > 1) {
                    shadeNameTop.setVisibility(View.VISIBLE);
                    shadeName.setVisibility(View.GONE);
                } else {
                    shadeNameTop.setVisibility(View.GONE);
                    shadeName.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Multi-product holder: a nested list with one entry per hair-dye SKU, each with its own
     * buttons.
     */
    static class ProductsViewHolder extends FeatureViewHolder {
        final RecyclerView recyclerView;
        ItemListAdapter<ProductListItem, ProductItemViewHolder> productAdapter;
        List<ProductListItem> productItems;

        public ProductsViewHolder(final View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) findView(R.id.details_products_recycler_view);

        }

        @Override
        void bind(final AdapterItem item) {
            titleText.setText(item.title);

            // The nested adapter and its items are built on the first bind and kept; later binds
            // reattach the same adapter to the RecyclerView.
            if (productAdapter == null) {
                productAdapter = new ItemListAdapter<ProductListItem, ProductItemViewHolder>
                        (item.adapter.getActivity(), Lists.newArrayList(this::createItemView)) {

                    @Override
                    public int getItemViewType(int position) {
                        // The nested list has one view type, matching the single factory in the
                        // list passed above.
                        return 0;
                    }

                    @Override
                    public void onBindItem(ProductItemViewHolder holder, int position) {
                        super.onBindItem(holder, position);
                        // The nested holder reads its entry from productItems by position.
                        holder.bind(position);
                    }
                };
                productAdapter.setOnTriggerListener(triggerListener);

                productItems = new ArrayList<>();
                // Only hair dye fills the list, with one entry per guid in the center's hair-dye
                // SKU set. Other modes give an empty nested list.
                switch (item.data.getBeautyMode()) {
                    case HAIR_DYE:
                        final DataEditCenter center = item.data.getEditCenter();
                        final List<String> skuIds = center.getHairDyeSkuSet().getGuids();
                        if (!CollectionUtils.isEmpty(skuIds)) {
                            for (final String skuId : skuIds) {
                                productItems.add(new ProductListItem(item.data,
                                        new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter
                                                .ProductListItem(new SkuSetProductItemInfoUnit
                                                .PaletteRequest(item.data.getBeautyMode(), skuId))));
                            }
                        }
                        break;
                    default:
                        break;
                }
                productAdapter.replaceItems(productItems);
            }
            recyclerView.setAdapter(productAdapter);
        }

        private ProductItemViewHolder createItemView(@NonNull final LayoutInflater inflater,
                                                     @NonNull final ViewGroup parent) {
            return new ProductItemViewHolder(inflater.inflate(R.layout.detail_product_item, parent, false));
        }

        private final HolderTypeFactory.OnTriggerListener triggerListener =
                new HolderTypeFactory.OnTriggerListener() {
                    // The button visible on the tapped row decides the event. With neither
                    // visible, it returns false and nothing is sent or opened.
                    @Override
                    public boolean onTrigger(final HolderTypeFactory.TriggerEvent event) {
                        YMKDetailPageEvent.YMKDetailPageEventBuilder operation;
                        if (isViewVisible(event, R.id.details_purchase)) {
                            operation = new YMKDetailPageEvent.YMKDetailPageEventBuilder
                                    (YMKDetailPageEvent.Operation.PURCHASE);
                        } else if (isViewVisible(event, R.id.details_more_info)) {
                            operation = new YMKDetailPageEvent.YMKDetailPageEventBuilder
                                    (YMKDetailPageEvent.Operation.MORE_INFO);
                        } else {
                            return false;
                        }
                        // Looks up the tapped entry by adapter position and builds a palette SKU
                        // item from its loaded metadata and requested guid.
                        ProductListItem productListItem = productAdapter.getItem3(event.getAdapterPosition());
                        SkuUnit.Palette sku = new SkuUnit.Palette(productListItem
                                .productItem.getProductInfo()
                                .getSkuMetadata(), productListItem.productItem.getRequest().skuGuid);
                        operation.setSkuGuid(sku.getGuid()).send();

                        SkuPurchaseHandler handler = new SkuPurchaseHandlerImpl();
                        // Tries, in order, an external shop, the in-app shop, a more-info URL and
                        // then product info. It returns true even if none applies, since the event
                        // was already sent.
                        if (sku.isExternalShop()) {
                            handler.openExternalShop(productAdapter.getActivity(), sku);
                        } else if (sku.isShoppable()) {
                            handler.openShop(productAdapter.getActivity(), sku);
                        } else if (sku.hasMoreInfoUrl()) {
                            handler.openMoreInfo(productAdapter.getActivity(), sku);
                        } else if (sku.hasProductInfo()) {
                            handler.openProductInfo(productAdapter.getActivity(), sku);
                        }
                        return true;
                    }

                    boolean isViewVisible(final HolderTypeFactory.TriggerEvent event, final int id) {
                        final View view = event.itemView.findViewById(id);
                        // Counts only a view that exists and is VISIBLE; GONE and INVISIBLE both
                        // mean not visible.
                        return view != null && view.getVisibility() == View.VISIBLE;
                    }
                };

        /**
         * Pairs the row's DetailData, used for its colors, with the SKU-set entry that carries the
         * request and loaded product info.
         */
        public final class ProductListItem implements ItemListAdapter.ListItem {
            private final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductListItem productItem;
            private final DetailData detailData;

            public ProductListItem(final DetailData detailData,
                                   final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ProductListItem productItem) {
                this.detailData = detailData;
                this.productItem = productItem;
            }
        }


        /**
         * Nested product holder; as an inner class it reads the enclosing holder's productItems.
         */
        class ProductItemViewHolder
                extends HolderTypeFactory.TriggerEvent {
            final ImageView brandImage;
            final TextView brandName;
            final TextView productLongName;
            final TextView shadeNameTop;
            final TextView shadeName;
            final View purchaseButton;
            final View moreInfoButton;
            final View divider;

            ProductItemViewHolder(final View itemView) {
                super(itemView);
                itemView.setBackgroundResource(R.drawable.image_selector_detail_item);
                brandImage = (ImageView) findView(R.id.details_brand_image);
                brandName = (TextView) findView(R.id.details_brand_name);
                productLongName = (TextView) findView(R.id.details_product_long_name);
                shadeNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                shadeName = (TextView) findView(R.id.details_shade_long_name);
                purchaseButton = findView(R.id.details_purchase);
                moreInfoButton = findView(R.id.details_more_info);
                divider = findView(R.id.details_product_divider);
            }


            void bind(int position) {
                // The last entry has no divider below it.
                divider.setVisibility(position == productItems.size() - 1 ? View.GONE : View
                        .VISIBLE);
                ProductListItem productItem = productItems.get(position);
                ProductInfoLoader.ProductInfo productInfo = productItem
                        .productItem.getProductInfo();
                // Product info is loaded the first time an entry binds and stored back on the
                // entry, so later binds reuse it. Metadata equal to the default sentinel logs a
                // warning that the SKU is not ready.
                if (productInfo == ProductInfoLoader.ProductInfo.EMPTY) {
                    productInfo = ProductInfoLoader.load(productItem.productItem
                            .getRequest().beautyMode, productItem.productItem.getRequest().skuGuid);
                    if (productInfo.getSkuMetadata()
                            == SkuManager2.DEFAULT_METADATA) {
                        Log.warn("DetailAdapter", "The sku id " + productItem.productItem.getRequest().skuGuid
                                        + " not in ready Sku.",
                                new IllegalArgumentException());
                    }
                    productItem.productItem.setProductInfo(productInfo);
                }
                String imagePath = SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter
                        .getImagePath(productInfo.getSkuMetadata(),
                                productItem.productItem.getRequest().beautyMode);
                // The brand image keeps its top 75% and is hidden when the image fails to load; it
                // is not changed when the path is empty.
                if (brandImage != null && !TextUtils.isEmpty(imagePath)) {
                    final Bitmap image = AssetUtils.loadBitmap(imagePath);
                    if (image != null) {
                        brandImage.setImageBitmap(Bitmap.createBitmap(image, 0, 0, image
                                .getWidth(), (int) (image
                                .getHeight() * .75)));
                        brandImage.setVisibility(View.VISIBLE);
                    } else {
                        brandImage.setVisibility(View.GONE);
                    }
                }
                if (!TextUtils.isEmpty(productInfo.getBrandName())) {
                    brandName.setText(productInfo.getBrandName());
                    brandName.setVisibility(View.VISIBLE);
                } else {
                    brandName.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(productInfo.getProductName())) {
                    productLongName.setText(productInfo.getProductName());
                    productLongName.setVisibility(View.VISIBLE);
                } else {
                    productLongName.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(productInfo.getShadeName())) {
                    shadeNameTop.setText(productInfo.getShadeName());
                    shadeName.setText(productInfo.getShadeName());
                } else {
                    shadeNameTop.setText("");
                    shadeName.setText("");
                }
                // Uses the same button rules and consultation gating as ProductViewHolder, applied
                // to this entry's SKU.
                SkuUnit.Palette sku = new SkuUnit.Palette(productItem
                        .productItem.getProductInfo().getSkuMetadata(), productItem.productItem.getRequest().skuGuid);
                boolean shouldShowPurchaseBtn = sku.isShoppable() && !sku.isExternalShop();
                boolean shouldShowMoreInfoBtn = !shouldShowPurchaseBtn
                        && (sku.hasMoreInfoUrl() || sku.hasProductInfo() || sku.isExternalShop());
                if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled()) {
                    boolean validSubscription = ConsultationModeUnit
                            .getCurrentBrand().hasValidSubscription();
                    shouldShowPurchaseBtn &= validSubscription;
                    shouldShowMoreInfoBtn &= validSubscription;
                }
                purchaseButton.setVisibility(shouldShowPurchaseBtn ? View.VISIBLE : View.GONE);
                moreInfoButton.setVisibility(shouldShowMoreInfoBtn ? View.VISIBLE : View.GONE);
                itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE
                        || moreInfoButton.getVisibility() == View.VISIBLE);
                // Entry n shows color n of the row; with two colors and two SKUs, the first entry
                // shows the first color. Entries beyond the color count leave the swatch
                // unchanged.
                if (position < productItem.detailData.getColors().size()) {
                    YMKPrimitiveData.ColorPrimitive color =
                            productItem.detailData.getColors().get(position);
                    // Only the first swatch slot is used per entry.
                    View v = findView(ColorChooserPanel.colorChooserIds.get(0));
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                        RoundedColorView colorView = (RoundedColorView) v.findViewById(R.id.colorView);
                        colorView.setColor(color.getColor());
                    }
                }
                // Nested entries always show the shade below the name rather than on top.
                shadeNameTop.setVisibility(View.GONE);
                shadeName.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds the title and the divider that onBindItem toggles per row.
     */
    static class FeatureViewHolder extends DetailViewHolder {
        final TextView titleText;
        final View divider;

        public FeatureViewHolder(final View itemView) {
            super(itemView);
            titleText = (TextView) findView(R.id.details_feature_name);
            divider = findView(R.id.details_divider);
        }

        @Override
        void setDividerVisible(boolean visible) {
            divider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Root holder with no-op bind and divider hooks, so headers can ignore both.
     */
    public static class DetailViewHolder extends HolderTypeFactory.TriggerEvent {

        public DetailViewHolder(final View itemView) {
            super(itemView);
        }

        void bind(AdapterItem item) {
        }

        void setDividerVisible(boolean visible) {
        }
    }

    /**
     * @param itemsEnabled set {@link View#setEnabled(boolean)} for each items in RecyclerView
     */
    public void setItemsEnabled(final boolean itemsEnabled) {
        // Stored, then notifyItemsChanged is called so rows bound afterwards pick up the new flag
        // in onBindItem.
        this.itemsEnabled = itemsEnabled;
        notifyItemsChanged();
    }

    /**
     * One displayed row: its title, its data (null for headers), the holder type, and the owning
     * adapter, which holders use to reach the activity.
     */
    public static class AdapterItem implements ItemListAdapter.ListItem {
        private final String title;
        public final DetailData data;
        public final ViewType viewType;
        private final DetailAdapter adapter;

        /**
         * Private, so only this adapter creates rows.
         */
        private AdapterItem(@NonNull final String title, @Nullable final DetailData detailData
                , @NonNull final ViewType viewType,
                            @NonNull final DetailAdapter adapter) {
            this.title = title;
            this.data = detailData;
            this.viewType = viewType;
            this.adapter = adapter;
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // The ordinal matches the order of ViewType.values() passed to the base constructor.
        return getItem3(position).viewType.ordinal();
    }

    @Override
    public void onBindItem(@NonNull final DetailViewHolder holder, final int position) {
        // Binds the content, then the divider, then the enabled state, so this runs after any
        // enabled change a holder makes in bind.
        super.onBindItem(holder, position);
        holder.bind(getItem3(position));
        // Hides the divider on the last row of each section.
        holder.setDividerVisible(!isLastInSection(position));
        // the product view handles the enable itself
        if (getItem3(position).viewType != ViewType.PRODUCT) {
            holder.itemView.setEnabled(itemsEnabled);
        }
    }

    public boolean hasProducts() {
        // Same as hasProductSection.
        return hasProductSection();
    }

    public AdapterItem getAdapterItem(int position) {
        return getItem3(position);
    }

    public boolean hasProductSection() {
        // A linear scan for the header. Because a header exists only with real rows, this reports
        // whether any product row is shown.
        for (int index = 0; index < getItemCount(); ++index) {
            if (getItem3(index).viewType == ViewType.SECTION_PRODUCT) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDetailSection() {
        // False in products-only mode, because the detail rows were not passed to replaceItems.
        for (int index = 0; index < getItemCount(); ++index) {
            if (getItem3(index).viewType == ViewType.SECTION_DETAIL) {
                return true;
            }
        }
        return false;
    }

    private boolean isLastInSection(int position) {
        final AdapterItem adapterItem = getItem3(position);
        // Compares by identity with the last element of each section list. For products [header,
        // A, B], only B matches; a lone header cannot be last because headers are added only to
        // non-empty lists.
        return (!productItems.isEmpty() && (adapterItem == productItems.get(productItems.size()
                - 1))) ||
                (!detailItems.isEmpty() && (adapterItem == detailItems.get(detailItems.size() - 1)));

    }

    /**
     * Mustache row: base defaults with no SKU item, shown by the generic holder.
     */
    private static final class MustacheDetailData extends BaseDetailData {
        MustacheDetailData(@NonNull final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_mustache).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.MUSTACHE;
        }

        @Nullable
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return null;
        }
    }

    /**
     * Face-art row: one thumbnail per applied pattern, with no SKU item.
     */
    private static final class FaceArtDetailData extends BaseDetailData {
        FaceArtDetailData(@NonNull final DataEditCenter editCenter) {
            super(editCenter);
        }

        @NonNull
        @Override
        public String getTitle() {
            return getString(R.string.beautifier_face_art).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_ART;
        }

        @NonNull
        @Override
        public List<Bitmap> getBitmaps() {
            final List<Bitmap> bitmaps = new ArrayList<>();
            // Iterates the face-art setting's guids in order and skips patterns that are missing
            // or hidden in room. An empty result drops the row from the detail section.
            for (final String patternId : editCenter.getFaceArtSetting().getGuids()) {
                final YMKPrimitiveData.PatternPrimitive pattern = PanelDataCenter.getPattern(patternId);
                if (pattern != null && pattern.getHiddenInRoom() != YMKPrimitiveData.HiddenInRoom.YES) {
                    bitmaps.add(AssetUtils.loadBitmap(pattern.getThumbnail()));
                }
            }
            return bitmaps;
        }

        @Nullable
        @Override
        public SkuUnit.SkuItem<?> getSkuPattern() {
            return null;
        }
    }

    /**
     * Hair-band accessory: prefers the setting's mask image over the pattern thumbnail.
     */
    private static final class HairBandDetailData extends ParameterDetailData {

        HairBandDetailData(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_hair_band).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_BAND;
        }


        @Override
        public Bitmap getImage() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each dimension, so an 800x600 mask comes out at 200x150, in
            // ARGB_8888.
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            YMKPrimitiveData.Mask mask = editCenter.getHairBandSetting().getMask();
            // Without a mask, falls back to the first pattern thumbnail from the base class.
            return mask != null ?
                    BitmapUtils.decodeFile(Globals.getAppContext(), mask.getImagePath(), options) : super.getImage();
        }

        @Override
        public Bitmap getBitmap() {
            return getImage();
        }

        @Override
        public Pair<PointF, PointF> getGradientColors() {
            return new Pair<>(new PointF(0f, 0f), new PointF(1f, 1f));
        }
    }

    /**
     * Eyewear accessory with all ParameterDetailData defaults.
     */
    private static final class EyewearDetailData extends ParameterDetailData {
        EyewearDetailData(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_eyewear).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_WEAR;
        }
    }

    /**
     * Necklace accessory with all ParameterDetailData defaults.
     */
    private static final class NecklaceDetailData extends ParameterDetailData {
        NecklaceDetailData(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_necklace).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.NECKLACE;
        }
    }

    /**
     * Earrings accessory with all ParameterDetailData defaults.
     */
    private static final class EarringsDetailData extends ParameterDetailData {

        EarringsDetailData(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_earrings).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EARRINGS;
        }
    }

    /**
     * Hat accessory: like the hair band, but reads the mask from the hat setting.
     */
    private static final class HatDetailData extends ParameterDetailData {

        HatDetailData(DataEditCenter editCenter) {
            super(editCenter);
        }

        @Override
        public String getTitle() {
            return getString(R.string.accessories_hat).toUpperCase(Locale.US);
        }

        @NonNull
        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAT;
        }

        @Override
        public Bitmap getImage() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Quarter-size ARGB_8888 decode of the mask file, as for the hair band.
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            YMKPrimitiveData.Mask mask = editCenter.getHatSetting().getMask();
            return mask != null ?
                    BitmapUtils.decodeFile(Globals.getAppContext(), mask.getImagePath(), options) : super.getImage();
        }

        @Override
        public Bitmap getBitmap() {
            return getImage();
        }

        @Override
        public Pair<PointF, PointF> getGradientColors() {
            return new Pair<>(new PointF(0f, 0f), new PointF(1f, 1f));
        }
    }
}
