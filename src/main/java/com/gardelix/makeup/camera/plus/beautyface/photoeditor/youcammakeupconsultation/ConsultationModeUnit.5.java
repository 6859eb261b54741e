package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;
import android.content.DialogInterface;
import android.text.TextUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.YmkDatabase;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.CLFlurryAgentHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTryoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.YmkDatabaseQuery;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.RecommendResponses;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.EyeShadowPanel2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.livemakeup.EditDataHolder;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.rx.RxCallbacks;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EffectManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.e_2;
import io.reactivex.u;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class ConsultationModeUnit {

    private static boolean legacyLifecycleFlag = false;

    private volatile static int consultationState = 1;

    private static CameraMode cameraMode = CameraMode.DEFAULT;

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public static class AiRecommendHelper {

        private static final Map<String, LiveCategoryCtrl.LiveCategory> liveCategoryBySkuType = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put(SkuTypeName.EYE_SHADOW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_SHADOW)
                .put(SkuTypeName.EYE_LINE.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_LINER)
                .put(SkuTypeName.LIPSTICK.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.LIP_COLOR)
                .put(SkuTypeName.BLUSH.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.BLUSH)
                .put(SkuTypeName.EYE_CONTACT.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_CONTACT)
                .put(SkuTypeName.SKIN_TONER.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.FOUNDATION)
                .put(SkuTypeName.EYE_BROW.skuTypeXMLName, LiveCategoryCtrl.LiveCategory.EYE_BROW)
                .build();

        public static final List<BeautyMode> SUPPORTED_MODES = ImmutableList.of(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH);
        private static final Gson gson = new GsonBuilder().create();
        private static RecommendResult SETTING = RecommendResult.EMPTY;

        public static void retainRecommendedCategories(Collection<LiveCategoryCtrl.LiveCategory> categories, String recommendJson) {
            if (TextUtils.isEmpty(recommendJson)) {
                return;
            }

            final List<RecommendResponses.RecommendedProduct> recs = parseRecommendation(recommendJson).products;
            final Collection<LiveCategoryCtrl.LiveCategory> filterSet = EnumSet.noneOf(LiveCategoryCtrl.LiveCategory.class);

            for (RecommendResponses.RecommendedProduct rp :
                    recs) {
                String title = rp.getSkuType();
                String skuName = rp.getSkuTypeName();
                LiveCategoryCtrl.LiveCategory category;
                // Eyelashes and mascara share the XML sku type "eye_lash", so the lookup by sku
                // type cannot tell them apart; the display name is checked first and the loaded
                // sub types decide.
                if (SkuTypeName.EYE_LASH.matchesSkuType(skuName) || SkuTypeName.MASCARA.matchesSkuType(skuName)) {
                    category = categoryForLashOrMascara(skuName);
                } else {
                    category = AiRecommendHelper.liveCategoryBySkuType.get(title);
                }

                if (category != null) {
                    filterSet.add(category);
                }
            }

            // retainAll keeps only categories some recommended product maps to. Products with an
            // unmapped sku type add nothing, so a recommendation with no mapped product empties
            // the collection.
            categories.retainAll(filterSet);
        }

        // Eyelashes and mascara share one XML sku type, so the loaded sub types decide the category.
        private static LiveCategoryCtrl.LiveCategory categoryForLashOrMascara(String skuName) {
            final boolean isLashRec = SkuTypeName.EYE_LASH.matchesSkuType(skuName);

            final String modeId = BeautyMode.EYE_LASHES.getFeatureType().toString();
            final boolean eyelashesLoaded = !SkuManager2.getInstance()
                    .getSkus(modeId, new ItemSubType[]{ItemSubType.EYELASHES}).isEmpty();
            final boolean mascaraLoaded = !SkuManager2.getInstance()
                    .getSkus(modeId, new ItemSubType[]{ItemSubType.MASCARA}).isEmpty();

            // A lash recommendation prefers EYELASHES, then MASCARA if only mascara skus are
            // loaded. Any other name that reached here goes to MASCARA when mascara is loaded, and
            // to EYELASHES as the last fallback.
            if (isLashRec && eyelashesLoaded) {
                return LiveCategoryCtrl.LiveCategory.EYELASHES;
            } else if (isLashRec && mascaraLoaded) {
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            } else if (mascaraLoaded) {
                return LiveCategoryCtrl.LiveCategory.MASCARA;
            } else {
                return LiveCategoryCtrl.LiveCategory.EYELASHES;
            }
        }

        public static void filterRecommendedCategories(List<LiveCategoryCtrl.LiveCategory> categories) {
            // This reads the cached SETTING, not the stored JSON, so it filters nothing useful
            // until cacheRecommendation or setCachedResult has filled it. With the EMPTY result
            // every category is removed.
            final List<RecommendResponses.RecommendedProduct> rps = SETTING.getUniqueProducts();
            final Collection<LiveCategoryCtrl.LiveCategory> filterSet =
                    EnumSet.noneOf(LiveCategoryCtrl.LiveCategory.class);

            for (RecommendResponses.RecommendedProduct rp :
                    rps) {
                final String skuType = rp.getSkuType();
                final LiveCategoryCtrl.LiveCategory category =
                        AiRecommendHelper.liveCategoryBySkuType.get(skuType);
                final BeautyMode mode = SkuTemplateUtils.getBeautyMode(skuType);
                // Only categories whose beauty mode is in SUPPORTED_MODES pass, so eye liner, eye
                // contact, foundation and eyebrow products are dropped here even though the map
                // knows them.
                if (category != null && SUPPORTED_MODES.contains(mode)) {
                    filterSet.add(category);
                }
            }

            categories.retainAll(filterSet);

            // ALL is put at the front only when more than one category survived the filter. With
            // zero or one category the list is left as retainAll made it.
            if (filterSet.size() > 1) {
                categories.add(0, LiveCategoryCtrl.LiveCategory.ALL);
            }
        }

        public static void cacheRecommendation(String recommendJson) {
            if (TextUtils.isEmpty(recommendJson)) {
                return;
            }

            // The raw JSON is stored before parsing, so isRecommendationAvailable and
            // prefetchRecommendedPalettes see it even when the brand is not locked.
            QuickLaunchPreferenceHelper.QuickLaunchSettings2.setRecommendationJson(recommendJson);

            final RecommendData recommendData = parseRecommendation(recommendJson);

            // The parsed result becomes the cached SETTING only for a locked brand; otherwise the
            // previous SETTING stays as it was.
            if(getCurrentBrand().locked) {
                AiRecommendHelper.setCachedResult(new RecommendResult(
                        recommendData.products, recommendData.misc, recommendData.photoURL));
            }

            final List<RecommendResponses.RecommendedProduct> recs = recommendData.products;

            // All three guid lists are cleared first, so they hold only this recommendation's
            // guids and never carry over from an earlier one.
            SkuUnit.clearSkuGuids();
            SkuUnit.clearItemGuids();
            SkuUnit.clearAltItemGuids();

            for (RecommendResponses.RecommendedProduct rp :
                    recs) {
                final String sku = rp.getSkuGuid();
                final String itemGuid = rp.getItemGuid();
                final String skuType = rp.getSkuType();

                // Empty sku guids are skipped and a guid already present is not added twice.
                if (!TextUtils.isEmpty(sku) && !SkuUnit.hasSkuGuid(sku)) {
                    SkuUnit.addSkuGuid(sku);
                }

                // A product without both a sku type and an item guid selects nothing.
                if (!TextUtils.isEmpty(skuType) && !TextUtils.isEmpty(itemGuid)) {
                    applySkuSelection(skuType, itemGuid);
                }
            }
        }


        public static boolean isRecommendationAvailable() {
            return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isRecommendationEnabled() &&
                    !TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getRecommendationJson());
        }

        public static io.reactivex.a_2 prefetchRecommendedPalettes(final EffectManager effectManager) {
            final String recJson = QuickLaunchPreferenceHelper.QuickLaunchSettings2.getRecommendationJson();

            // With no stored JSON this returns a Completable that finishes at once without running
            // the prefetch.
            if (TextUtils.isEmpty(recJson)) {
                return io.reactivex.a_2.b();
            }

            return io.reactivex.a_2.a(new Runnable() {
                @Override
                public void run() {
                    List<RecommendResponses.RecommendedProduct> recProducts =
                            parseRecommendation(recJson).products;
                    Collection<String> skuTypes = new ArrayList<>();

                    for (RecommendResponses.RecommendedProduct rp : recProducts) {
                        rp.getSkuGuid();
                        final String itemGuid = rp.getItemGuid();
                        final String skuType = rp.getSkuType();

                        // Only the first product of each sku type with both type and item guid is applied.
                        boolean applyDefault = TextUtils.isEmpty(skuType) || TextUtils.isEmpty(itemGuid);
                        if (applyDefault || skuTypes.contains(skuType)) {
                            continue;
                        }

                        skuTypes.add(skuType);

                        final BeautyMode mode = SkuTemplateUtils.getBeautyMode(skuType);
                        String paletteId = SkuTemplateUtils.getPaletteId(skuType, itemGuid, "");
                        String patternId = SkuTemplateUtils.getPatternId(skuType, itemGuid, "");

                        // When only one of palette or pattern is known, the other is looked up
                        // from the database. If neither is known, the effect manager gets no
                        // palette or pattern for this mode, but the colours and apply below still
                        // run.
                        if (!TextUtils.isEmpty(paletteId)) {
                            effectManager.setPaletteId(mode, paletteId);
                            if (TextUtils.isEmpty(patternId)) {
                                patternId = getPatternByPalette(paletteId);
                            }
                            effectManager.setPatternId(mode, patternId);
                        } else if (!TextUtils.isEmpty(patternId)){
                            effectManager.setPatternId(mode, patternId);
                            if (TextUtils.isEmpty(paletteId)) {
                                paletteId = getPaletteByPattern(patternId);
                            }
                            effectManager.setPaletteId(mode, paletteId);
                        }

                        Log.debug("AiRecommendHelper", "paletteId: " + paletteId);
                        Log.debug("AiRecommendHelper", "patternId: " + patternId);

                        // Colour ids for the pattern and palette are written onto the palette's
                        // colour primitives starting at index 0, and the result is handed to the
                        // effect manager.
                        final List<Integer> colorIDs = PanelDataCenter.getColorIds(patternId, paletteId);
                        final List<YMKPrimitiveData.ColorPrimitive> cpList = getColorPrimitives(paletteId);

                        TemplateConsts.ColorUtils.applyColorIds(cpList, colorIDs, 0);
                        effectManager.setColors(mode, cpList);

                        // set effect request
                        if (BeautyMode.LIP_STICK.getFeatureType().toString().equalsIgnoreCase(skuType)) {
                            ApplyEffectCtrl.EffectRequest request = new ApplyEffectCtrl.EffectRequest.Builder()
                                    .setBeautyMode(mode)
                                    .setPaletteId(paletteId)
                                    .setPatternId(patternId)
                                    .build();

                            effectManager.setEffectRequest(mode, PanelDataCenter.buildEffectRequest(request));
                        } else if (BeautyMode.EYE_SHADOW.getFeatureType().toString().equalsIgnoreCase(skuType)) {
                            effectManager.setEffectRequest(
                                    mode,
                                    EyeShadowPanel2.createEffectRequest(
                                            patternId,
                                            paletteId,
                                            cpList,
                                            Collections.emptyList()));
                        }
                        PanelDataCenter.setPatternId(mode, patternId);

                        EditDataHolder.setShadeInfo(mode, SkuManager2.getInstance()
                                .getShadeInfo(mode.getFeatureType().toString(), itemGuid,
                                        SkuUnit.getShadeFilter()));

                        // Each mode is applied right after its own palette, pattern, colours and
                        // shade info are set, so the setup order above must finish before this
                        // call.
                        effectManager.apply(mode);
                    }
                }

                // Uses the first pattern id stored for the palette, or the default pattern when
                // the palette has none.
                private String getPatternByPalette(String paletteId) {
                    List<String> patterns = YmkDatabaseQuery.LipstickDao.getPatternIds(
                            YmkDatabase.getDatabase(), paletteId, null);
                    Log.debug("AiRecommendHelper", "getPatternByPalette " +
                            "paletteId: " + paletteId +
                            " has patternIds: " + (!CollectionUtils.isEmpty(patterns)));
                    return !CollectionUtils.isEmpty(patterns) ?
                            patterns.get(0) : YMKPrimitiveData.PatternPrimitive.DEFAULT.getId();
                }

                // Uses the first palette id stored for the pattern, or the default palette when
                // the pattern has none.
                private String getPaletteByPattern(String patternId) {
                    List<String> paletteIds = YmkDatabaseQuery.LipstickDao.getPaletteIds(
                            YmkDatabase.getDatabase(), patternId, null);
                    Log.debug("AiRecommendHelper", "getPaletteByPattern " +
                            "patternId: " + patternId +
                            " has paletteIds: " + (!CollectionUtils.isEmpty(paletteIds)));
                    return !CollectionUtils.isEmpty(paletteIds) ?
                            paletteIds.get(0) : YMKPrimitiveData.PalettePrimitive.DEFAULT.getId();
                }

                // A palette with no colour primitives gives an empty list rather than the value
                // returned by toColorPrimitives.
                private  List<YMKPrimitiveData.ColorPrimitive> getColorPrimitives(String paletteId) {
                    List<YMKPrimitiveData.ColorPrimitive> colorPrimitives =
                            PanelDataCenter.toColorPrimitives(PanelDataCenter.getPalette(paletteId));
                    return CollectionUtils.isEmpty(colorPrimitives) ?
                            Collections.<YMKPrimitiveData.ColorPrimitive>emptyList() : colorPrimitives;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }


        public static void sendTryoutEvents(EffectManager effectManager) {
            // One tryout event is sent for each live mode that currently has an effect. Building
            // and sending runs on the analytics scheduler, and errors are swallowed by the no-op
            // callbacks.
            for (BeautyMode mode : ApplyEffectCtrl.LIVE_MODES) {
                if (!effectManager.hasEffect(mode)) {
                    continue;
                }

                u.c((Callable<YMKTryoutEvent>)() -> buildTryoutEvent(mode))
                        .b(CLFlurryAgentHelper.EVENT_SCHEDULER)
                        .a(RxCallbacks.emptyObserver());
            }
        }

        private static YMKTryoutEvent buildTryoutEvent(BeautyMode mode) throws Exception {
            YMKFeatures.EventFeature ef = mode.getEventFeature();

            YMKTryoutEvent event = new YMKTryoutEvent(ef, YMKTryoutEvent.Page.LIVE_CAM);

            // Modes with no editor, because they are not in the switch below, still send an event,
            // just without item data.
            DataEditCenter.DataEditor editor = getFeatureDataFor(mode);
            if (editor != null) {
                YMKApplyBaseEvent.applyItem(ef, editor, event);
            }

            // Both flags are reset before sending so this live-cam tryout carries no flags set by
            // an earlier event.
            YMKTryoutEvent.setFlags(false, false);
            event.send().commit();

            return event;
        }


        private static DataEditCenter.DataEditor getFeatureDataFor(BeautyMode mode) {

            switch (mode) {
                case EYE_SHADOW:
                    return EditDataHolder.getEyeShadowData();
                case EYE_LINES:
                    return EditDataHolder.getEyeLinerData();
                case EYE_LASHES:
                    return EditDataHolder.getEyelashData();
                case BLUSH:
                    return EditDataHolder.getBlushData();
                case LIP_STICK:
                    return EditDataHolder.getLipstickData();
                case EYE_BROW:
                    return EditDataHolder.getEyebrowData();
                case EYE_CONTACT:
                    return EditDataHolder.getEyeContactData();
                case SKIN_TONER:
                    return EditDataHolder.getFoundationData();
                case HAIR_DYE:
                    return EditDataHolder.getHairDyeData();
                default:
                    return null;
            }
        }

        /**
         * Parsing goes through Gson reflection into the private final fields. When the JSON parses
         * to null, an empty RecommendData is used instead, so callers never get null back.
         */
        private static RecommendData parseRecommendation(String recommendJson) {
            TypeToken<RecommendData> recommendTypeToken =
                    new TypeToken<RecommendData>() {
                    };

            RecommendData recommendData = gson.fromJson(recommendJson, recommendTypeToken.getType());

            if (recommendData == null) {
                recommendData = new RecommendData();
            }

            return recommendData;
        }

        private static void applySkuSelection(String skuType, String itemGuid) {
            final BeautyMode mode = SkuTemplateUtils.getBeautyMode(skuType);
            // Modes that use alternative item guids record into a separate list. Duplicates are
            // skipped in both lists.
            if (SkuTemplateUtils.usesAltItemGuids(mode)) {
                if (!SkuUnit.hasAltItemGuid(itemGuid)) {
                    SkuUnit.addAltItemGuid(itemGuid);
                }
            } else {
                if (!SkuUnit.hasItemGuid(itemGuid)) {
                    SkuUnit.addItemGuid(itemGuid);
                }
            }
        }


        public static RecommendResult getSettings() {
            return SETTING;
        }

        /**
         * A null result falls back to EMPTY, so SETTING is never null.
         */
        public static void setCachedResult(RecommendResult result) {
            if (result == null) {
                SETTING = RecommendResult.EMPTY;
            } else {
                SETTING = result;
            }
        }

        public static void resetSettings() {
            SETTING = RecommendResult.EMPTY;
        }

        @ConsultationAnnotation
        private static class RecommendData {

            /**
             * These defaults are kept for any field the JSON leaves out, so products is never null
             * even when the payload has no product list.
             */
            private RecommendData() {
                photoURL = "";
                products = Collections.emptyList();
                misc = new RecommendResponses.RecommendProductMisc();
            }

            private final String photoURL;
            private final List<RecommendResponses.RecommendedProduct > products;
            private final RecommendResponses.RecommendProductMisc misc;
        }

        /**
         * The first value is the XML sku type used as the key of liveCategoryBySkuType. The second
         * is the display-style name compared in matchesSkuType. EYE_LASH and MASCARA share
         * "eye_lash", and EYE_BROW and EYE_BROW_3D share "eye_brow".
         */
        private enum SkuTypeName {
            BLUSH("blush", "Blush"),
            EARRINGS("earrings", "Earrings"),
            EYE_BROW("eye_brow", "Eyebrows"),
            EYE_CONTACT("eye_contact", "Eye Color"),
            EYE_LASH("eye_lash", "Eyelashes"),
            EYE_LINE("eye_line", "Eye Liner"),
            EYE_SHADOW("eye_shadow", "Eye Shadow"),
            EYE_WEAR("eye_wear", "Eyewear"),
            FACE_CONTOUR("face_contour_pattern", "Face Contour"),
            HAIR_BAND("hair_band", "Headband"),
            HAIR_DYE("hair_dye", "Hair Color"),
            LIPSTICK("lipstick", "Lip Color"),
            MASCARA("eye_lash", "Mascara"),
            NECKLACE("necklace", "Necklace"),
            SKIN_TONER("skin_toner", "Foundation"),
            WIG("wig", "Hair Style"),
            EYE_LID("eye_lid", "EyeLid"),
            FACE_ART("face_art", "FaceArt"),
            MUSTACHE("mustache", "Mustache"),
            EYE_BROW_3D("eye_brow", "Eyebrows 3D");

            private final String skuTypeXMLName;
            private final String skuType;

            private SkuTypeName(String skuTypeName, String skuType) {
                this.skuTypeXMLName = skuTypeName;
                this.skuType = skuType;
            }

            /**
             * The comparison ignores case and is made against the second constructor value, not
             * the XML name.
             */
            boolean matchesSkuType(String guessSkuType) {
                return skuType.equalsIgnoreCase(guessSkuType);
            }


        }
    }

    public static final class SessionTimer {
        /**
         * Start time 0 means no session is running. A second start while one is running is
         * ignored, so the first start time is kept.
         */
        public static void start() {
            if (SessionStartEvent.getStartTimeMillis() == 0) {
                SessionStartEvent.setStartTimeMillis(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());
                new SessionStartEvent().commit();
            }
        }

        public static void stop() {
            // An end event is sent only for a running session, and the times are then zeroed so a
            // later start can open a new session.
            if (SessionStartEvent.getStartTimeMillis() > 0) {
                new SessionEndEvent().commit();
                SessionStartEvent.setStartTimeMillis(0);
                SessionStartEvent.setStartNanoTime(0);
            }
        }
    }

    @ConsultationAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {

        }
    }

    @ConsultationAnnotation
    public static final class LocalizedCaption {
        private final String lang;

        private final String text;

        private LocalizedCaption() {
            lang = "";
            text = "";
        }
    }

    @ConsultationAnnotation
    public final static class BrandSelection {
        private final String type;

        private final List<String> guidList;

        public BrandSelection() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            // The returned list is a read-only view of the stored list.
            return Collections.unmodifiableList(guidList);
        }
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
        // do nothing
    }

    private static final class BrandStatusResult {
        private final int count;

        private final List<e_2> items;

        private BrandStatusResult(int count, List<e_2> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    public static final class ConsultationConfig {

        private final boolean enabled;
        private final boolean loggingEnabled;
        private final boolean testBed;
        private final boolean debugEnabled;

        private ConsultationConfig(ConfigBuilder builder) {
            enabled = builder.enabled;
            loggingEnabled = builder.loggingEnabled;
            testBed = builder.testBed;
            debugEnabled = builder.debugEnabled;
        }

        private boolean isEnabled() {
            return enabled;
        }

        private boolean isLoggingEnabled() {
            return loggingEnabled;
        }

        /**
         * The test-bed flag alone picks the server: true means TEST_BED, false means PRODUCTION.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        /**
         * The force-refresh setting follows the debug flag.
         */
        private boolean getForceRefresh() {
            return debugEnabled;
        }

        public static final class ConfigBuilder {
            private boolean enabled;
            private boolean loggingEnabled;
            private boolean testBed;
            private boolean debugEnabled;

            public ConfigBuilder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public ConfigBuilder setLoggingEnabled(boolean loggingEnabled) {
                this.loggingEnabled = loggingEnabled;
                return this;
            }

            public ConfigBuilder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public ConfigBuilder debugEnabled(boolean debugEnabled) {
                this.debugEnabled = debugEnabled;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }

    }

    public static class LookButtonInfo {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * optString yields an empty string for a missing key, so these getters return "" rather
         * than null.
         */
        LookButtonInfo(JSONObject json) {
            guid = json.optString("guid");
            lookButtonType = json.optString("lookButtonType");
            lookButtonLink = json.optString("lookButtonLink");
            promotionButtonThumbnail = json.optString("promotionButtonThumbnail");
            promotionButtonLink = json.optString("promotionButtonLink");
        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }

    /**
     * Both the quick-launch setting and the current brand must allow recommendations.
     */
    public static boolean isBrandRecommendationEnabled() {
        return QuickLaunchPreferenceHelper.QuickLaunchSettings2.isRecommendationEnabled() && getCurrentBrand().isRecommendationSupported();
    }

    private static final class TimedKey {
        private final String key;
        private final long timestamp;

        private TimedKey(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

}
