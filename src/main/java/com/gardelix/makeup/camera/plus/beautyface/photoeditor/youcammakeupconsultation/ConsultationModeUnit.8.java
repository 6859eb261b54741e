package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionEndEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SessionStartEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ShareActionProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.VendorInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.WebViewerExActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.LiveCategoryCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.HintInputTextDialog;
import com.pf.common.annotation.ConsultationAnnotation;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toaster;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;
import io.reactivex.e_2;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeUnit {
    private static volatile int pendingVersion = 1;
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static CameraMode cameraMode = CameraMode.DEFAULT;
    private static final HintInputTextDialog hintInputTextDialog;


    private final static class BrandStatusResult {
        private final int count;

        private final List<e_2> items;

        private BrandStatusResult(int count, List<e_2> items) {
            this.count = count;
            this.items = Objects.requireNonNull(items);
        }
    }

    public static class LookButtonInfo {
        private final String guid;
        private final String lookButtonLink;
        private final String lookButtonType;
        private final String promotionButtonLink;
        private final String promotionButtonThumbnail;

        LookButtonInfo(JSONObject o) {
            guid = o.optString("guid");
            lookButtonType = o.optString("lookButtonType");
            lookButtonLink = o.optString("lookButtonLink");
            promotionButtonThumbnail = o.optString("promotionButtonThumbnail");
            promotionButtonLink = o.optString("promotionButtonLink");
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

    public static final class SessionTimer {
        // starts the session timer unless it is already running
        public static void start() {
            // The start time doubles as the running flag: 0 means stopped, so repeated calls while
            // a session is open send only one start event.
            if (SessionStartEvent.getStartTime() == 0L)  {
                SessionStartEvent.setStartTime(System.currentTimeMillis());
                SessionStartEvent.setStartNanoTime(System.nanoTime());

                new SessionStartEvent().send();
            }
        }

        // stop session timer
        public static void stop() {
            // Only a positive start time means a session is open, so calling stop twice sends just
            // one end event.
            if (SessionStartEvent.getStartTime() > 0L) {
                new SessionEndEvent().send();
                // Both start times are reset to 0 after the end event is sent, so a later start()
                // is seen as a new session.
                SessionStartEvent.setStartTime(0L);
                SessionStartEvent.setStartNanoTime(0L);
            }
        }
    }


    /**
     * Process-wide singleton that ends the session when no face has been seen for the brand's
     * tolerance time.
     */
    public static class NoFaceIdleHelper {
        /**
         * Holder idiom: the instance is built on first getInstance() call, so the tolerance time
         * is read from the brand current at that moment and never re-read.
         */
        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }

        private final int timeoutSeconds;
        private final Runnable idleTimeoutTask;
        private boolean idle;

        private NoFaceIdleHelper() {
            // A tolerance of 0 disables the idle check (see isIdleCheckEnabled).
            timeoutSeconds = getCurrentBrand().getToleranceTime();

            // Kept as one Runnable instance so removeCallbacks in stop() can find and cancel the
            // posted task.
            idleTimeoutTask = this::onIdleTimeout;
        }

        /**
         * Runs after timeoutSeconds with no stop() call; ends the session and clears the idle flag
         * so the check can arm again.
         */
        private void onIdleTimeout() {
            // stop session timer
            SessionTimer.stop();

            idle = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        public boolean isIdleCheckEnabled() {
            // False while a countdown is already pending, so callers don't restart the timer on
            // every frame.
            return (timeoutSeconds != 0) && !isIdle();
        }

        public void start() {
            new Toaster.Builder().message("NoFaceIdleHelper.start()").debugOnly().shortDuration().show();
            // Cancels any pending timeout first so at most one countdown is queued at a time.
            stop();
            idle = true;
            // Example: a tolerance of 30 seconds posts the timeout 30000 ms later.
            Globals.postDelayed(idleTimeoutTask, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        /**
         * Cancels the pending timeout and clears the idle flag; safe to call when nothing is
         * posted.
         */
        public void stop() {
            idle = false;
            Globals.removeCallbacks(idleTimeoutTask);
        }
    }

    @ConsultationAnnotation
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderConfig() {}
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
         * Server choice comes only from the testBed flag; false means production.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isDebugEnabled() {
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

            public ConfigBuilder setDebugEnabled(boolean debug) {
                this.debugEnabled = debug;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    /**
     * Result listener; NONE is a no-op for callers that don't need the outcome.
     */
    public interface Callback {
        Callback NONE = new Callback() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure() {}
        };

        void onSuccess();

        void onFailure();
    }

    public static class ConsultationBrand {
        /**
         * Maps legacy category names from brand data to live categories, e.g. "eye_lash" to
         * EYELASHES.
         */
        private static final Map<String, LiveCategoryCtrl.LiveCategory> LEGACY_CATEGORY_BY_NAME = ImmutableMap.<String, LiveCategoryCtrl.LiveCategory>builder()
                .put("eye_lash", LiveCategoryCtrl.LiveCategory.EYELASHES)
                .build();
        private static final ConsultationBrand DEFAULT_BRAND = new ConsultationBrand();

        private ShadeFinderSetting settings = ConsultationBrand.DEFAULT_SHADE_FINDER_SETTING;
        private final String title;
        private final String source;
        private final boolean premium;
        private final boolean fromDeepLink;
        private final boolean sharable;
        private final boolean launchOnStart;
        private final String origin;
        private final boolean tryoutAvailable;
        private final int priority;
        private final String link;
        private final boolean hidden;
        private final List<VendorInfo> products;
        private final String thumbnailUrl;
        private final boolean skipEditRoom;
        private final boolean enabled;
        private final boolean collageEnabled;
        private final List<ShareActionProvider.ShareActionType> shareTypes;
        private final String qrCodeText;

        /**
         * Reads "itemList_16x9"; if the key is absent, or any single item fails to parse, the
         * whole result is an empty list rather than a partial one.
         */
        private static List<CollageItem> parseCollageItems(JSONObject o) {
            JSONArray itemList = o.optJSONArray("itemList_16x9");
            if (itemList != null) {
                List<CollageItem> collageItems = new ArrayList<>();
                for (int i = 0; i < itemList.length(); i++) {
                    try {
                        collageItems.add(new CollageItem(itemList.getJSONObject(i)));
                    } catch (Throwable e) {
                        return Collections.emptyList();
                    }
                }
                return collageItems;
            } else {
                return Collections.emptyList();
            }
        }

        /**
         * Builds guid to name pairs from "patternName"; entries that are not objects or lack a
         * guid or name are skipped, and a later duplicate guid overwrites an earlier one.
         */
        private static Map<String, String> parsePatternNames(JSONObject o) {
            JSONArray patternsArray = o.optJSONArray("patternName");
            Map<String, String> patternNames = new HashMap<>();
            if (patternsArray == null) {
                return patternNames;
            }

            for (int i = 0; i < patternsArray.length(); i++) {
                JSONObject patternsNameObj = patternsArray.optJSONObject(i);
                if (patternsNameObj == null) {
                    continue;
                }

                String id = patternsNameObj.optString("guid");
                String name = patternsNameObj.optString("name");

                if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
                    continue;
                }

                patternNames.put(id, name);
            }
            return patternNames;
        }

        /**
         * "lookHowto" is required here: a missing key or a non-object element is logged and the
         * buttons parsed before the failure are still returned.
         */
        private static List<LookButtonInfo> parseLookHowTo(JSONObject o) {
            List<LookButtonInfo> list = new ArrayList<>();
            try {
                JSONArray mLookHowToLinkArray = o.getJSONArray("lookHowto");
                for (int i = 0; i < mLookHowToLinkArray.length(); i++) {
                    // The cast throws ClassCastException, not JSONException, for a non-object
                    // element, so that case is not caught here.
                    JSONObject jsonObject = (JSONObject) mLookHowToLinkArray.get(i);
                    list.add(new LookButtonInfo(jsonObject));
                }
            } catch (JSONException e) {
                Log.error("ConsultationModeUnit", "parseLookHowTo exception", e);
            }
            return list;
        }

        /**
         * Empty or missing language entries are dropped; a missing "allowLangs" gives an empty
         * list.
         */
        private static List<String> parseAllowLangs(JSONObject o) {
            List<String> langs = new ArrayList<>();
            JSONArray langArray = o.optJSONArray("allowLangs");
            if (langArray != null) {
                for (int i = 0; i < langArray.length(); i++) {
                    String lang = langArray.optString(i);
                    if (!TextUtils.isEmpty(lang)) {
                        langs.add(lang);
                    }
                }
            }
            return langs;
        }

        /**
         * Null root gives an empty list. Any failure, including on a single brand, stops parsing
         * and returns the brands parsed so far.
         */
        public static List<ConsultationBrand> parseBrandList(JSONObject root) {
            List<ConsultationBrand> brandSettings = new ArrayList<>();
            if (root == null) {
                return brandSettings;
            }
            try {
                JSONArray brandList = root.getJSONArray("brandList");
                for (int i = 0; i < brandList.length(); i++) {
                    JSONObject jsonObject = (JSONObject) brandList.get(i);
                    brandSettings.add(new ConsultationBrand(jsonObject));
                }
            } catch (Throwable e) {
                Log.error("ConsultationModeUnit", "parseBrandSetting exception", e);
            }
            return brandSettings;
        }

        public String getTitle() {
            return title;
        }

        public String getSource() {
            return source;
        }

        public boolean hasSource() {
            return !TextUtils.isEmpty(source);
        }

        public boolean hasActionUrl() {
            // True for either an action URL or a plain web URL in the source.
            return ActionUrlHelper.isActionUrl(getSource()) || ActionUrlHelper.isWebUrl(getSource());
        }

        public boolean isPremium() {
            return premium;
        }

        public boolean isFromDeepLink() {
            return fromDeepLink;
        }

        public boolean isSharable() {
            return sharable;
        }

        public String getOrigin() {
            return origin;
        }

        public boolean isTryoutAvailable() {
            return tryoutAvailable;
        }

        public boolean isHidden() {
            return hidden;
        }

        public List<VendorInfo> getProducts() {
            return products;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        /**
         * In SHADE_FINDER mode most per-brand display values come from the shade finder settings
         * instead of the brand's own fields; the getters below follow the same switch.
         */
        public boolean isSkipEditRoom() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.skipEditRoom;
                default:
                    return skipEditRoom;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isCollageEnabled() {
            return collageEnabled;
        }

        public List<ShareActionProvider.ShareActionType> getShareTypes() {
            return shareTypes;
        }

        public String getQrCodeText() {
            return qrCodeText;
        }

        public String getProductLine() {
            return productLine;
        }

        public boolean isHideLiveCamCategory() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.hideLiveCamCategory;
                default:
                    return hideLiveCamCategory;
            }
        }

        public List<LiveCategoryCtrl.LiveCategory> getVisibleLiveCategories() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getVisibleLiveCategories();
                default:
                    return visibleLiveCategories;
            }
        }

        public List<LiveCategoryCtrl.LiveCategory> getHiddenLiveCategories() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getHiddenLiveCategories();
                default:
                    return hiddenLiveCategories;
            }
        }

        public String getShareUrl() {
            return shareUrl;
        }

        public String getLiveHintUrl() {
            return liveHintUrl;
        }

        public String getLiveDataUrl() {
            return liveDataUrl;
        }

        public String getLiveDeepLink() {
            return liveDeepLink;
        }

        public boolean isCompareAllowed() {
            return compareAllowed;
        }

        public String getWebPageUrl() {
            return webPageUrl;
        }

        public int getToleranceTime() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.toleranceTime;
                default:
                    return toleranceTime;
            }
        }

        public Rect getPrintBorderRect() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return parseRect(settings.printBorderArea);
                default:
                    return printBorderRect;
            }

        }

        public int getMode() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getMode();
                default:
                    return mode;
            }
        }

        /**
         * Maps the mode number to a file lifetime type; only 1, 3, 7 and 30 have their own type
         * and every other value, including 0, falls back to Share.
         */
        public NetworkFile.FileType getFileType() {
            switch (this.getMode()) {
                case 1:
                    return NetworkFile.FileType.TTL1;
                case 3:
                    return NetworkFile.FileType.TTL3;
                case 7:
                    return NetworkFile.FileType.TTL7;
                case 30:
                    return NetworkFile.FileType.TTL30;
                default:
                    return NetworkFile.FileType.Share;
            }
        }

        // the {storeID} placeholder is matched case-insensitively
        public String getPageTitleWithStore() {
            // Braces are escaped because they are regex metacharacters.
            String placeHolder = "\\{storeID\\}";
            // Every occurrence is replaced, e.g. "Store {STOREID}" with sub type "12" becomes
            // "Store 12".
            return Pattern.compile(placeHolder, Pattern.CASE_INSENSITIVE).matcher(pageTitle)
                    .replaceAll(ConsultationModeUnit.getFeatureSubType());
        }

        public String getPageSubtitle() {
            return pageSubtitle;
        }

        public int getWidth() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getPrintWidth();
                default:
                    return width;
            }
        }

        public int getHeight() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getPrintHeight();
                default:
                    return height;
            }
        }

        /**
         * Both dimensions must be positive; a zero or negative width or height means no size is
         * set.
         */
        public boolean hasSize() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getPrintWidth() > 0 && settings.getPrintHeight() > 0;
                default:
                    return width > 0 && height > 0;
            }
        }

        public boolean isDisableFlipCamBtn() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.isDisableFlipCamBtn;
                default:
                    return disableFlipCamBtn;
            }
        }

        public boolean isHideBeautifySetting() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.isHideBeautifySetting;
                default:
                    return hideBeautifySetting;
            }
        }

        public boolean isBeautifySkinSmooth() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.beautifySettingIsEnableSkinSmooth;
                default:
                    return beautifySkinSmooth;
            }
        }

        public int getOffset() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.getOffset();
                default:
                    return offset;
            }
        }

        public int getFaceReShape() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.beautifySettingFaceReShape;
                default:
                    return faceReShape;
            }
        }

        public int getEyeEnlarger() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.beautifySettingEyeEnlarger;
                default:
                    return eyeEnlarger;
            }
        }

        public List<LookButtonInfo> getLookButtons() {
            return lookButtons;
        }

        public int getSkinSmootherIntensity() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.beautifySettingSkinSmootherIntensity;
                default:
                    return skinSmootherIntensity;
            }
        }

        public boolean isShowPromo() {
            return showPromo;
        }

        public List<String> getPendingIds() {
            return pendingIds;
        }

        public boolean isShowTutorial() {
            return showTutorial;
        }

        public boolean isShowTips() {
            return showTips;
        }

        public List<String> getSelectedIds() {
            return selectedIds;
        }

        public List<String> getCompareCategories() {
            return uiState.compareCategories;
        }

        public List<String> getExcludedIds() {
            return excludedIds;
        }

        public boolean isLoading() {
            return loading;
        }

        public int getPageSize() {
            return pageSize;
        }

        public boolean isAdvanced() {
            // Exact, case-sensitive match on "Advanced".
            return !TextUtils.isEmpty(uiType) && "Advanced".equals(uiType);
        }

        public boolean isLandscape() {
            // Exact, case-sensitive match on "Landscape"; getLandscapeFlag turns this into 1 or 0.
            return !TextUtils.isEmpty(orientation) && "Landscape".equals(orientation);
        }

        public int getFaceCount() {
            return faceCount;
        }

        public boolean isDirty() {
            return dirty;
        }

        public int getLandscapeFlag() {
            return isLandscape() ? 1 : 0;
        }

        public String getLookUrl() {
            return lookUrl;
        }

        public long getExpireTime() {
            return expireTime;
        }

        public List<String> getAllTags() {
            // Explicit tags first, then the guids of collage items; duplicates are kept.
            return ImmutableList.<String>builder()
                    .addAll(getTagList())
                    .addAll(getLiveTags())
                    .build();
        }

        public List<String> getTagList() {
            return tags;
        }

        // guids of the items whose type is "Collages"
        public List<String> getLiveTags() {
            List<String> tags = new ArrayList<>();
            for (CollageItem item : collageItems) {
                if (item.isCollage()) {
                    tags.add(item.guid);
                }
            }
            return tags;
        }

        public List<Long> getTimestamps() {
            return Collections.unmodifiableList(timestamps);
        }

        public void openWebViewer(Activity activity) {
            // Nothing is opened unless both the action URL and the title are non-empty.
            if (!TextUtils.isEmpty(actionUrl) && !TextUtils.isEmpty(title)) {
                String redirectUrl = actionUrl + "/" + title + "/" + ConsultationModeUnit.getFeatureSubType() + "/" + ConsultationModeUnit.getLocaleTag();
                Intent intent = new Intent(activity, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", redirectUrl);
                intent.putExtra("HideTopBar",true);
                activity.startActivity(intent);
                // The image path is set only after the activity is started, and only on this
                // branch.
                StatusManager.getDataEditor().setImagePath("webViewerExActivity");
            }
        }

        public String getQrCodeUrl() {
            return qrCodeUrl;
        }

        public String getIbonUrl() {
            return ibonUrl;
        }

        public String getLookTitle() {
            return lookTitle;
        }

        /**
         * An empty result setting counts as allowed; otherwise it is a substring test on the
         * setting, so any text containing "photoOnly" matches. The two methods below use the same
         * rule.
         */
        public boolean isPhotoOnly() { //Default value is true
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(settings.sharedCollageResult) ||
                            settings.sharedCollageResult.contains("photoOnly");
                default:
                    return TextUtils.isEmpty(sharedCollageResult) ||
                            sharedCollageResult.contains("photoOnly");
            }
        }

        public boolean isCoBrandingLogoAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(settings.sharedCollageResult) ||
                            settings.sharedCollageResult.contains("CoBrandingLogo");
                default:
                    return TextUtils.isEmpty(sharedCollageResult) ||
                            sharedCollageResult.contains("CoBrandingLogo");
            }
        }

        public boolean isProductDetailAllowed() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return TextUtils.isEmpty(settings.sharedCollageResult) ||
                            settings.sharedCollageResult.contains("ProductDetail");
                default:
                    return TextUtils.isEmpty(sharedCollageResult) ||
                            sharedCollageResult.contains("ProductDetail");
            }
        }

        public boolean isPortrait() {
            // Compares gender to "Portrait" ignoring case.
            return "Portrait".equalsIgnoreCase(gender);
        }

        public boolean hasWatermark() {
            return hasWatermark;
        }

        public List<String> getAllowLangs() {
            return allowLangs;
        }

        public boolean isCompareModeEnabled() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.isEnableCompareMode;
                default:
                    return uiState.compareModeEnabled;
            }
        }

        public boolean isCompareLocationUp() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return UiState.directionUp.equals(settings.compareModeLocation);
                default:
                    return uiState.isLocationUp();
            }
        }

        public String getCompareText() {
            switch (cameraMode) {
                case SHADE_FINDER:
                    return settings.compareModeText;
                default:
                    return uiState.getText();
            }
        }

        public String getShareText() {
            return shareText;
        }

        public Map<String, String> getExtras() {
            return extras;
        }

        public List<String> getKeysUnmodifiable() {
            return Collections.unmodifiableList(keys);
        }

        public TextButtonStyle getTextButtonStyle() {
            return textButtonStyle;
        }

        public boolean isAutoSave() {
            return autoSave;
        }

        public boolean isLocked() {
            return locked;
        }

        public CaptureButtonConfig getCaptureButtonConfig() {
            return captureButtonConfig;
        }

        /**
         * Every non-empty guid in every capture pattern becomes one download item, typed by the
         * pattern's category; empty guids are skipped and duplicates are kept.
         */
        public List<TemplateUtils.DownloadComponent> getDownloadComponents() {
            List<TemplateUtils.DownloadComponent> downloadComponentList = new ArrayList<>();

            for (BrandSelection brandSelection : getCaptureButtonConfig().getPatterns()) {
                for (String guid : brandSelection.getGuidList()) {
                    if (!TextUtils.isEmpty(guid)) {
                        downloadComponentList.add(
                                new TemplateUtils.DownloadComponent(guid,
                                        TemplateUtils.DownloadComponent.Type.ID_SYSTEM,
                                        TemplateConsts.toCategoryType(brandSelection.getType()),
                                        YMKPrimitiveData.SourceType.DOWNLOAD));
                    }
                }
            }
            return downloadComponentList;
        }

        public List<String> getGuidList() {
            List<String> list = new ArrayList<>();
            for (GuidItem item : guidItems) {
                list.add(item.getGuid());
            }

            return list;
        }

        public ShadeFinderSetting getShadeFinderSetting() {
            return settings;
        }

        public boolean isPrefetched() {
            return prefetched;
        }

        public long getIdleTimeoutMillis() {
            // Fixed at 5 minutes for every brand, apart from the tolerance time.
            return TimeUnit.MINUTES.toMillis(5);
        }
    }

    private static final class CollageItem {
        private final String guid;
        private final String itemType;

        private CollageItem(JSONObject o) {
            guid = o.optString("guid");
            itemType = o.optString("itemType");
        }

        private boolean isCollage() {
            // Exact, case-sensitive match on "Collages"; a missing item type gives "" and is not a
            // collage.
            return TextUtils.equals("Collages", this.itemType);
        }
    }

    @ConsultationAnnotation
    public static final class BrandSelection {
        private final String type;
        private final List<String> guidList;

        /**
         * The no-arg form has an empty type and no guids, so it adds nothing to
         * getDownloadComponents.
         */
        public BrandSelection() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            // Read-only view; callers cannot change the stored list through it.
            return Collections.unmodifiableList(guidList);
        }
    }

}
