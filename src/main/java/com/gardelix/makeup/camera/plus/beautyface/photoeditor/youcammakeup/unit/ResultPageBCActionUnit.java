/*
 * Fills up to three content cards (target, feature room, trending) with articles fetched by tag,
 * and reports when the cards and their articles are shown and clicked. On a result page the tags
 * come from the current edit: a known session tag, a random brand action or a lipstick colour
 * gives the target action, and up to five effect codes give the feature-room actions. On the
 * launcher these tags are passed in. Each card's bindCard fetches a Maybe of one result list,
 * toResultListItem pages it three articles at a time using a stored index and a seen-count
 * history, and a CardBinder fills the views and wires the clicks. Events go through a PageEvents
 * implementation chosen by source, while per-card shown and reported flags are driven by
 * initCards, updateCardVisibility, resumeCards and pauseCards.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.ClFlurryTracker;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.DisposableHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDailyHoroscopeEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKResultPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.SkuTemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.ActionTable;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.perfectcorp.model.Model;
import com.perfectcorp.utility.DeepLinkParser;
import com.perfectcorp.utility.JsonCache;
import com.pf.common.AppContext;
import com.pf.common.checks.Checks;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.SharedPrefsWrapper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Maybe;
import w.PfImageView;
import w.ScrollView;

/**
 * One instance serves one screen. Its constructor fixes the source and the action tags, and all
 * its cards share the prefs page index, the feature-room list, the onFinished callback and the
 * scroll view stored by initCards.
 */
public final class ResultPageBCActionUnit {

    // region ItemFilter
    private static final ImmutableMap<String, String> thumbnailToTemplateName =
            new ImmutableMap.Builder<String, String>()
                    .put("151209_AmyAdams_thumb", "CL_Amy_Adams")
                    .put("160401_Mothers_day_01", "CL_Beyonce")
                    .put("160401_Mothers_day_01_usa", "CL_Beyonce")
                    .put("20151204_InStyle_Emma_Roberts", "CL_Emma_Roberts")
                    .put("160401_Mothers_day_02", "CL_Gwyneth_Paltrow")
                    .put("160401_Mothers_day_02_usa", "CL_Gwyneth_Paltrow")
                    .put("160401_Mothers_day_04", "CL_Jessica_Alba")
                    .put("160401_Mothers_day_04_usa", "CL_Jessica_Alba")
                    .put("160401_Mothers_day_03", "CL_Jennifer_Lopez")
                    .put("160401_Mothers_day_03_usa", "CL_Jennifer_Lopez")
                    .put("160323_Karrueche_Tran", "CL_Karrueche")
                    .put("160503_metgala_01", "CL_Kristen_Stewart")
                    .put("160503_metgala_us_01", "CL_Kristen_Stewart")
                    .put("160503_metgala_02", "CL_Kylie_Jenner")
                    .put("160503_metgala_us_02", "CL_Kylie_Jenner")
                    .put("160229_mod_01", "CL_Olivia_Holt")
                    .put("Rocky_Barnes_thumb_01", "CL_Rocky_Barnes")
                    .put("20151223_Serayah_McNeill", "CL_Serayah")
                    .put("160503_metgala_03", "CL_Taylor_Swift")
                    .put("160503_metgala_us_03", "CL_Taylor_Swift")
                    .put("zd_151021_01", "CL_Zendaya")
                    .build();

    /**
     * Gives the action code for each feature-room mode, and its keys are also the only modes
     * collectSupportedModes considers. A mode that is listed in a BeautyModeFilter set but missing
     * here, such as RED_EYE_REMOVAL, EYE_SPARKLE or HAT, is never offered. EYE_LASHES is resolved
     * through itemSubTypeNames by toActionCode, not through this entry.
     */
    private static final ImmutableMap<BeautyMode, String> beautyModeNames =
            new ImmutableMap.Builder<BeautyMode, String>()
                    .put(BeautyMode.LIP_STICK, "Lipstick")
                    .put(BeautyMode.SKIN_TONER, "Foundation")
                    .put(BeautyMode.EYE_BROW, "Eyebrows")
                    .put(BeautyMode.EYE_LASHES, "Eye_lashes")
                    .put(BeautyMode.EYE_LINES, "Eye_Liner")
                    .put(BeautyMode.FACE_RESHAPER, "Face_Reshape")
                    .put(BeautyMode.BLUSH, "Blush")
                    .put(BeautyMode.TEETH_WHITENER, "Teeth_Whitener")
                    .put(BeautyMode.FACE_CONTOUR, "Face_Contour")
                    .put(BeautyMode.CONTOUR_NOSE, "Nose_Enhance")
                    .put(BeautyMode.SHINE_REMOVAL, "Shine_Removal")
                    .put(BeautyMode.EYE_SHADOW, "Eye_Shadow")
                    .put(BeautyMode.WIG, "Wig")
                    .put(BeautyMode.EYE_ENLARGER, "Eye_Enlarger")
                    .put(BeautyMode.HAIR_DYE, "Hair_Color")
                    .put(BeautyMode.EYE_WEAR, "Eye_Wear")
                    .put(BeautyMode.BLEMISH_REMOVAL, "Blemish_Removal")
                    .put(BeautyMode.EYE_BAG_REMOVAL, "Eye_bag_Removal")
                    .put(BeautyMode.SKIN_SMOOTHER, "Skin_Smoother")
                    .build();

    /**
     * Used only for EYE_LASHES. The subtype of the applied eyelash SKU chooses between two codes;
     * MASCARA and NONE give the same code as the plain beautyModeNames entry.
     */
    private static final ImmutableMap<ItemSubType, String> itemSubTypeNames = ImmutableMap.of(
            ItemSubType.EYELASHES, "Fake_Eyelash",
            ItemSubType.MASCARA, "Eye_lashes",
            ItemSubType.NONE, "Eye_lashes"
    );

    /**
     * Buckets a lipstick palette GUID into a colour action for resolveLipAction. Many GUIDs share
     * one bucket, and a GUID that is not listed here yields NONE.
     */
    private static final ImmutableMap<String, LipColorAction> lipColorByTemplate = new ImmutableMap.Builder<String, LipColorAction>()
            .put("EA_20151109_LS_01_01", LipColorAction.BROWN)
            .put("EA_20151109_LS_01_02", LipColorAction.PINK)
            .put("EA_20151109_LS_01_05", LipColorAction.NUDE)
            .put("EA_20151109_LS_01_03", LipColorAction.RED)
            .put("EA_20151109_LS_01_04", LipColorAction.ORANGE)
            .put("EA_20151109_LS_01_06", LipColorAction.NUDE)
            .put("EA_20151109_LS_01_07", LipColorAction.PINK)
            .put("EA_20151109_LS_02_01", LipColorAction.RED)
            .put("EA_20151109_LS_02_02", LipColorAction.ORANGE)
            .put("EA_20151109_LS_02_03", LipColorAction.NUDE)
            .put("EA_20151109_LS_02_04", LipColorAction.RED)
            .put("EA_20151109_LS_02_05", LipColorAction.PINK)
            .put("EA_20151109_LS_02_06", LipColorAction.RED)
            .put("EA_20151109_LS_02_07", LipColorAction.BROWN)
            .put("EA_20151224_LS_01_01", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_01", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_02", LipColorAction.PINK)
            .put("EA_8CR2_20151109_LS_01_07", LipColorAction.NUDE)
            .put("EA_8CR2_20151109_LS_01_03", LipColorAction.BROWN)
            .put("EA_8CR2_20151109_LS_01_04", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_05", LipColorAction.RED)
            .put("EA_8CR2_20151109_LS_01_06", LipColorAction.PINK)
            .put("EA_8CR2_20151109_LS_01_08", LipColorAction.PURPLE)
            .put("EA_8CR2_20151109_LS_01_09", LipColorAction.NUDE)
            .put("LAG_20160326_LS_01_01", LipColorAction.RED)
            .put("LAG_20160326_LS_01_02", LipColorAction.RED)
            .put("LAG_20160326_LS_01_03", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_01_04", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_01_05", LipColorAction.NUDE)
            .put("LAG_20160326_LS_02_01", LipColorAction.ORANGE)
            .put("LAG_20160326_LS_02_02", LipColorAction.RED)
            .put("LAG_20160326_LS_02_03", LipColorAction.NUDE)
            .put("lipstick_palette_02_01", LipColorAction.PINK)
            .put("lipstick_palette_02_02", LipColorAction.NUDE)
            .put("lipstick_palette_02_03", LipColorAction.PURPLE)
            .put("lipstick_palette_02_04", LipColorAction.PURPLE)
            .put("lipstick_palette_01_01", LipColorAction.PINK)
            .put("lipstick_palette_01_02", LipColorAction.PINK)
            .put("lipstick_palette_01_23_150903", LipColorAction.PINK)
            .put("lipstick_palette_01_03", LipColorAction.RED)
            .put("lipstick_palette_01_04", LipColorAction.RED)
            .put("lipstick_palette_01_05", LipColorAction.RED)
            .put("lipstick_palette_01_06", LipColorAction.PINK)
            .put("lipstick_palette_01_07", LipColorAction.NUDE)
            .put("lipstick_palette_01_08", LipColorAction.RED)
            .put("lipstick_palette_01_09", LipColorAction.PINK)
            .put("lipstick_palette_01_10", LipColorAction.PINK)
            .put("lipstick_palette_01_19", LipColorAction.PINK)
            .put("lipstick_palette_01_39", LipColorAction.PURPLE)
            .put("lipstick_palette_01_11", LipColorAction.PURPLE)
            .put("lipstick_palette_01_25", LipColorAction.PURPLE)
            .put("lipstick_palette_01_36", LipColorAction.PURPLE)
            .put("lipstick_palette_01_12", LipColorAction.PURPLE)
            .put("lipstick_palette_01_33", LipColorAction.PURPLE)
            .put("lipstick_palette_01_30", LipColorAction.PURPLE)
            .put("lipstick_palette_01_35", LipColorAction.PINK)
            .put("lipstick_palette_01_31", LipColorAction.RED)
            .put("lipstick_palette_01_13", LipColorAction.RED)
            .put("lipstick_palette_01_20", LipColorAction.RED)
            .put("lipstick_palette_01_34", LipColorAction.ORANGE)
            .put("lipstick_palette_01_38", LipColorAction.ORANGE)
            .put("lipstick_palette_01_24_150903", LipColorAction.NUDE)
            .put("lipstick_palette_01_18", LipColorAction.NUDE)
            .put("lipstick_palette_01_32", LipColorAction.NUDE)
            .put("lipstick_palette_01_37", LipColorAction.RED)
            .put("lipstick_palette_01_27", LipColorAction.RED)
            .put("lipstick_palette_01_40", LipColorAction.RED)
            .put("lipstick_palette_01_21", LipColorAction.RED)
            .put("lipstick_palette_01_29", LipColorAction.BROWN)
            .put("lipstick_palette_01_15", LipColorAction.PURPLE)
            .put("lipstick_palette_01_26", LipColorAction.PURPLE)
            .put("lipstick_palette_01_28", LipColorAction.PURPLE)
            .put("lipstick_palette_01_47", LipColorAction.ORANGE)
            .build();

    /**
     * Collects the brand action for every applied palette that ActionTable.brandActions knows and
     * returns the code of one chosen at random. It returns an empty string when nothing matches,
     * which makes resolveTargetAction fall through to the lipstick rule.
     */
    private static String pickRandomBrandAction(DataEditCenter dataEditCenter) {
        List<ActionTable.BrandAction> brand = new ArrayList<>();

        for (BeautyMode mode : BeautyMode.values()) {
            // Modes with an UNDEFINED feature type are not checked against an editor at all.
            if (mode.getFeatureType() == SkuBeautyMode.FeatureType.UNDEFINED) {
                continue;
            }
            // skip template
            if (SkuTemplateUtils.isTemplateMode(mode))
                continue;

            DataEditCenter.DataEditor editor = dataEditCenter.getEditor(mode);
            // Without an editor or a palette the mode is not applied, so it contributes nothing.
            if (editor == null || editor.getPaletteGuid() == null)
                continue;

            // Palettes without an entry are skipped, so the list never holds null.
            ActionTable.BrandAction action = ActionTable.brandActions.get(editor.getPaletteGuid());
            if (action != null) {
                brand.add(action);
            }
        }

        // Each matching mode adds one entry, so an action matched by two modes is picked more
        // often. For example, two entries for one action and one for another give the first a 2 in
        // 3 chance. A fresh Random is made on each call.
        return brand.isEmpty() ? "" :
                brand.get(new Random().nextInt(brand.size())).mActionCode;
    }

    /**
     * Groups modes by the kind of effect DataEditCenter tracks for them, so that each mode is
     * tested with its own has…Effect check.
     */
    private static final class BeautyModeFilter {

        private static final ImmutableSet<BeautyMode> blemishModes = ImmutableSet.of(
                BeautyMode.BLEMISH_REMOVAL, BeautyMode.RED_EYE_REMOVAL);

        private static final ImmutableSet<BeautyMode> enlargeModes = ImmutableSet.of(
                BeautyMode.EYE_ENLARGER,
                BeautyMode.EYE_BAG_REMOVAL,
                BeautyMode.SHINE_REMOVAL,
                BeautyMode.SKIN_SMOOTHER,
                BeautyMode.CONTOUR_NOSE,
                BeautyMode.FACE_RESHAPER, BeautyMode.TEETH_WHITENER, BeautyMode.EYE_SPARKLE);

        private static final ImmutableSet<BeautyMode> faceModes = ImmutableSet.of(
                BeautyMode.EYE_SHADOW, BeautyMode.EYE_BROW, BeautyMode.EYE_CONTACT,
                BeautyMode.DOUBLE_EYELID, BeautyMode.WIG, BeautyMode.EYE_WEAR,
                BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT,
                BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES,
                BeautyMode.BLUSH, BeautyMode.SKIN_TONER,
                BeautyMode.LIP_STICK,
                BeautyMode.FACE_CONTOUR, BeautyMode.HAIR_DYE, BeautyMode.FACE_ART, BeautyMode.MUSTACHE);

        /**
         * Walks beautyModeNames in insertion order and returns a new mutable list, which
         * toActionCodes later shuffles in place.
         */
        private static List<BeautyMode> collectSupportedModes(DataEditCenter dataEditCenter) {
            List<BeautyMode> supportedModes = new ArrayList<>();
            for (BeautyMode mode : ResultPageBCActionUnit.beautyModeNames.keySet()) {
                if (isSupportedMode(dataEditCenter, mode)) {
                    supportedModes.add(mode);
                }
            }
            return supportedModes;
        }

        private static boolean isSupportedMode(DataEditCenter dataEditCenter, BeautyMode beautyMode) {
            // && binds tighter than ||, so each set is paired only with its own check, and a mode
            // in no set is never supported. For example, BLUSH passes only when
            // hasMakeupEffect(BLUSH) is true, whatever its retouch or beautify state.
            return blemishModes.contains(beautyMode) && dataEditCenter.hasRetouchEffect(beautyMode) ||
                    enlargeModes.contains(beautyMode) && dataEditCenter.hasBeautifyEffect(beautyMode) ||
                    (faceModes.contains(beautyMode) && dataEditCenter.hasMakeupEffect(beautyMode));
        }
    }
    // endregion

    private abstract static class CardBinder {
        /**
         * A CardBinder turns one fetched result list into a card's views and click handlers. The
         * activity must also implement ClickDebouncer.ActivityWithTasks so that every listener can
         * be wrapped by its debouncer.
         */
        private final Activity activity;
        private final View view;
        private final ActionType type;
        private final ClickDebouncer throttle;
        /**
         * Only the articles actually bound to post views go in here, so onItemsLoaded receives
         * exactly what is displayed: at most three.
         */
        private final List<GetResultPagesResponse.ArticleItem> loadedItems;
        /**
         * Read from the owner at construction. It decides the tracker handling on the trending
         * button and the source label given to openDeepLink.
         */
        private final Source source;
        private final ResultPageBCActionUnit owner;

        CardBinder(Activity activity, View view, ActionType type, ResultPageBCActionUnit owner) {
            this.loadedItems = new LinkedList<>();
            this.activity = activity;
            this.view = view;
            this.type = type;
            this.owner = owner;

            // The check runs in the constructor, so a wrong activity fails as soon as the card is
            // bound rather than on the first click.
            if (!(activity instanceof ClickDebouncer.ActivityWithTasks)) {
                throw new IllegalArgumentException("activity should implement throttle");
            }
            this.throttle = ((ClickDebouncer.ActivityWithTasks) activity).getClickDebouncer();
            this.source = owner.getSource();
        }

        /**
         * Runs on the main thread, because every query ends with observeOn(mainThread) before
         * subscribe. Returning early leaves the card's visibility unchanged, so this method
         * reveals a card only when it has content and the permission check passes.
         */
        Consumer<GetResultPagesResponse.ResultListItem> createSuccessConsumer() {
            return new Consumer<GetResultPagesResponse.ResultListItem>() {
                @Override
                public void accept(GetResultPagesResponse.ResultListItem resultListItem) throws Exception {
                    if (!hasDisplayableItems(resultListItem) || !PermissionChecker.forActivity(activity).pass())  {
                        return;
                    }
                    List<GetResultPagesResponse.ArticleItem> items = resultListItem.items;
                    // The card is revealed before its contents are filled, all within this one
                    // main-thread callback.
                    view.setVisibility(View.VISIBLE);

                    // init title
                    TextView title = view.findViewById(R.id.sharePageBCRTitle);
                    if (title != null) {
                        String titleText = resultListItem.actionTip;
                        // A null or empty tip falls back to the default trending title resource.
                        title.setText(TextUtils.isEmpty(titleText) ? Globals.getAppContext().getString(R.string.card_bc_trending_title) : titleText);
                    }

                    // init trending button
                    View trending = view.findViewById(R.id.sharePageBCRTrendingBtn);
                    if (trending != null) {
                        // The listener is wrapped by the activity's ClickDebouncer, like the post
                        // listeners below.
                        trending.setOnClickListener(throttle.wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // login
                                if (AccountManager.getAccountToken() == null) {
                                    // Applies only when no account token exists. On the result
                                    // page the tracker source fields are set to the string "null";
                                    // the launcher leaves them unchanged.
                                    switch (source) {
                                        case LAUNCHER:
                                            break;
                                        case RESULT_PAGE:
                                            ClFlurryTracker.sourceType = "null";
                                            ClFlurryTracker.sourceId = "null";
                                            break;
                                        default:
                                            // should not reach here
                                            break;
                                    }
                                }
                                // login end
                                onCardClicked();
                                // onCardClicked runs before navigation, so the trending card's
                                // report is sent before the discovery tab opens.
                                Intents.openMainActivity(activity, MainActivity.TabPage.DISCOVERY);
                            }
                        }));
                    }

                    // init items
                    View[] postViews = new View[]{
                            view.findViewById(R.id.post1),
                            view.findViewById(R.id.post2),
                            view.findViewById(R.id.post3),
                    };

                    // Binds article i to post view i, for up to three posts. For example, two
                    // articles fill post1 and post2 and hide post3.
                    for (int i = 0; i < postViews.length; i++) {
                        final View postView = postViews[i];
                        if (postView == null) {
                            // A missing post view ends the loop, so any later post views are
                            // neither filled nor hidden.
                            break;
                        }
                        if (i >= items.size()) {
                            postView.setVisibility(View.GONE);
                            continue;
                        }
                        final GetResultPagesResponse.ArticleItem article = items.get(i);
                        // Added only for posts that are actually bound, in display order.
                        loadedItems.add(article);

                        // init post image
                        PfImageView image = postView.findViewById(R.id.bcrPostImage);
                        image.setImageURI(article.url);

                        // init post title
                        TextView title2 = postView.findViewById(R.id.bcrPostTitle);
                        title2.setText(article.title);

                        View authorOuter = postView.findViewById(R.id.post_author_outter);
                        PfImageView avatar = postView.findViewById(R.id.post_avatar);
                        TextView author = postView.findViewById(R.id.post_author);
                        // The author row is filled only when both an avatar and a user name exist.
                        // Otherwise the whole outer row is hidden, if the layout has one.
                        if (article.avatar != null && !TextUtils.isEmpty(article.userName)) {
                            if (avatar != null) {
                                avatar.setImageURI(article.avatar);
                            }
                            if (author != null) {
                                author.setText(article.userName);
                            }
                        } else if (authorOuter != null) {
                            authorOuter.setVisibility(View.GONE);
                        }

                        // init post click
                        postView.setOnClickListener(throttle.wrap(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A post without a deep link ignores clicks entirely: no event, no
                                // history entry and no navigation.
                                if (article.deeplink == null) {
                                    return;
                                }
                                // login
                                if (AccountManager.getAccountToken() == null) {
                                    // Unlike the trending button, this resets the tracker fields
                                    // for both sources whenever no account token exists.
                                    ClFlurryTracker.sourceType = "null";
                                    ClFlurryTracker.sourceId = "null";
                                }
                                // login end
                                onItemClicked(article);
                                // The label passed to openDeepLink tells launcher clicks from
                                // result-page clicks.
                                String sourceType = source == Source.LAUNCHER ? "YMK_Launcher_Card" : "Result_Page";
                                // Stores the click under the deep-link string, which is the same
                                // key ActionHistory counts shows under, so this article is
                                // filtered out of later fetches of this card type.
                                owner.recordHistory(article.deeplink.toString(), type);
                                Intents.openDeepLink(activity, article.deeplink, sourceType, null);
                            }
                        }));
                    }
                    // Called once, after the loop, with every bound article. The card subclasses
                    // then store the articles and call onCardShown.
                    onItemsLoaded(loadedItems);
                }
            };
        }

        /**
         * Errors are only logged, so a failed fetch leaves the card hidden.
         */
        Consumer<Throwable> createErrorConsumer () {
            return new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    Log.error("ResultPageBCActionUnit", "get action card failed with source=" + source.name + " type=" + type.name , throwable);
                }
            };
        }

        /**
         * Empty, null and item-less results are all treated alike as nothing to show.
         */
        private static boolean hasDisplayableItems(GetResultPagesResponse.ResultListItem resultListItem) {
            return resultListItem != null && resultListItem.items != null && !resultListItem.items.isEmpty();
        }

        /**
         * Empty by default; only the trending card overrides it.
         */
        protected void onCardClicked() {

        }

        abstract void onItemClicked(GetResultPagesResponse.ArticleItem item);

        abstract void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items);
    }

    /**
     * Keeps per-deep-link counts of how often each article was shown, stored as JSON in JsonCache.
     * A null key, which the launcher source produces, leaves history null and turns every method
     * into a no-op.
     */
    private static class ActionHistory {

        private final Model.JSONMap<Integer> history;
        private final String key;

        /**
         * The stored map is read once here; changes stay in memory until save is called.
         */
        ActionHistory(String uniqueKey) {
            if (uniqueKey == null) {
                history = null;
                key = null;
            } else {
                history = Model.parseJsonMap(
                        Integer.class, JsonCache.read(false, uniqueKey));
                key = uniqueKey;
            }
        }

        /**
         * Writes the whole map back under the same key, replacing what was stored before.
         */
        public void save() {
            if (history == null) return;
            JsonCache.write(
                    false, Model.toJson(history).toString(), key);
        }

        // drops articles that were already shown twice or clicked
        void filterSeenItems(List<GetResultPagesResponse.ArticleItem> items) {
            // Removes entries in place through the iterator, so the caller's list, which is the
            // response's own items, shrinks as well.
            if (items == null || history == null) {
                return;
            }
            Iterator<GetResultPagesResponse.ArticleItem> iterator = items.iterator();

            while (iterator.hasNext()) {
                GetResultPagesResponse.ArticleItem articleItem = iterator.next();
                if (articleItem != null) {
                    Integer count = history.get(articleItem.deeplink.toString());
                    // The threshold is 2: an article counted on two earlier fetches is dropped on
                    // the third. A clicked article stores 100, which is always over the threshold.
                    if (count != null && count >= 2) {
                        iterator.remove();
                    }
                } else {
                    // Null entries are removed too, so the page taken from this list holds no
                    // nulls.
                    iterator.remove();
                }
            }
        }

        /**
         * Increments each given article's count, starting at 1 for an unseen one. For example, a
         * stored 1 becomes 2, and filterSeenItems then drops that article next time.
         */
        void recordSeenItems(List<GetResultPagesResponse.ArticleItem> items) {
            if (items == null || history == null) {
                return;
            }

            for (GetResultPagesResponse.ArticleItem articleItem : items) {
                Integer count = history.get(articleItem.deeplink.toString());
                int newCount = 1;
                if (count != null) {
                    newCount = count + 1;
                }
                history.put(articleItem.deeplink.toString(), newCount);
            }
        }

        /**
         * Overwrites one count and returns the previous value. It returns null when the key was
         * absent or history is disabled.
         */
        public Integer putCount(String uuid, Integer nextCount) {
            if (history != null) {
                return history.put(uuid, nextCount);
            } else {
                return null;
            }
        }
    }

    /**
     * Each lipstick bucket carries the tag used as the target action. NONE's empty code makes
     * hasTargetAction false, so the target card falls back to a feature-room query.
     */
    private enum LipColorAction {
        NONE(""),
        RED("ARL"),
        PINK("APIL"),
        PURPLE("APUL"),
        BROWN("ABL"),
        NUDE("ANL"),
        ORANGE("AOL"),
        ;

        private final String mActionCode;

        LipColorAction(String actionCode) {
            mActionCode = actionCode;
        }
    }

    /**
     * Identifies what a card queries. Its name is both the trending query tag and the first part
     * of the history key, while the constant name from toString keys the stored page index in
     * prefs.
     */
    enum ActionType {
        // use in key, don't change
        TARGET_ACTION("TargetAction"),
        FEATURE_ROOM_ACTION("FeatureRoomAction"),
        GENERAL_ACTION_TRENDING("TD");

        private final String name;

        ActionType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for the launcher, which turns off seen history there. For example,
         * TARGET_ACTION on RESULT_PAGE gives "TargetAction-result_age.history".
         */
        private String buildHistoryKey(Source source) {
            if (Source.LAUNCHER == source) {
                return null;
            }
            // use in key, don't change
            return this.name + "-" + source.name + ".history";
        }
    }

    /**
     * Set by the chosen constructor. It selects the PageEvents implementation, whether a history
     * key exists, the tracker handling and the deep-link label.
     */
    public enum Source {
        // use in key, don't change
        LAUNCHER("launcher"),
        RESULT_PAGE("result_age");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    /**
     * Callbacks per card kind. Shown fires when a card first appears and Hidden when
     * updateCardVisibility finds the card fully on screen. ItemShown fires per bound article,
     * ItemClicked per post click, and TrendingMoreShown when the trending button is pressed.
     */
    interface PageEvents {
        void onTargetShown();

        void onTargetItemClicked(GetResultPagesResponse.ArticleItem item);

        void onTargetHidden();

        void onTargetItemShown(GetResultPagesResponse.ArticleItem item);

        void onFeatureRoomShown();

        void onFeatureRoomItemClicked(GetResultPagesResponse.ArticleItem item);

        void onFeatureRoomHidden();

        void onFeatureRoomItemShown(GetResultPagesResponse.ArticleItem item);

        void onTrendingShown();

        void onTrendingItemClicked(GetResultPagesResponse.ArticleItem item);

        void onTrendingHidden();

        void onTrendingItemShown(GetResultPagesResponse.ArticleItem item);

        void onTrendingMoreShown();
    }

    /**
     * Chooses which remaining feature-room action the next query takes.
     */
    private final Random random = new Random();
    /**
     * Holds the end index of the next page per ActionType constant name. toResultListItem reads it
     * and preloadImages advances it.
     */
    private final SharedPrefsWrapper prefs = new SharedPrefsWrapper("ResultPageBCActionUnit");
    /**
     * Filled only by initCards; a non-empty list means the cards are already bound.
     */
    private final List<Card> cards = new LinkedList<>();

    /**
     * Consumed as queries run: every feature-room query removes one entry.
     */
    private final List<String> featureRoomActions;
    private final String targetAction;
    private final DataEditCenter dataEditCenter;
    private final String sessionTag;
    private final PageEvents events;
    private final DisposableHost cardHost;
    private final Source source;
    /**
     * Set by initCards and read by launcher cards in onCardShown.
     */
    private ScrollView scrollView;
    /**
     * Run once, by the first card that finishes loading, and then cleared.
     */
    private Runnable onFinished;

    /**
     * The result-page constructor derives the target and feature-room actions from the edit and
     * saves them, with the session tag, through PreferenceHelper.
     */
    public ResultPageBCActionUnit(DataEditCenter dataEditCenter, DisposableHost disposableHost) {
        // A null argument falls back to the kernel's current edit result, and every later step
        // reads this field.
        this.dataEditCenter = dataEditCenter != null ? dataEditCenter : KernelAccess.currentEditResult();
        // sessionTag must be set before resolveTargetAction, which looks it up in
        // thumbnailToTemplateName.
        this.sessionTag = this.dataEditCenter.getSessionTag();
        this.targetAction = resolveTargetAction();
        this.featureRoomActions = loadFeatureRoomActions();
        this.source = Source.RESULT_PAGE;
        // createEvents reads targetAction through hasTargetAction, so it must run after
        // targetAction and source are assigned.
        this.events = createEvents(source);
        this.cardHost = disposableHost;

        PreferenceHelper.setResultPageTargetAction(targetAction);
        PreferenceHelper.setResultPageFeatureRoomActions(featureRoomActions);
        PreferenceHelper.setResultPageSessionTag(sessionTag);
    }

    /**
     * The launcher constructor takes precomputed tags and has no DataEditCenter, so nothing that
     * reads the edit runs for this source. featureRoomActions must support remove, because
     * queryFeatureRoomAction takes entries out of it.
     */
    public ResultPageBCActionUnit(String targetAction, List<String> featureRoomActions, String sessionTag, ActivityCameraHost activityCameraHost) {
        this.dataEditCenter = null;

        this.targetAction = targetAction;
        this.featureRoomActions = featureRoomActions;
        this.sessionTag = sessionTag;
        this.source = Source.LAUNCHER;
        this.events = createEvents(source);
        this.cardHost = activityCameraHost;
    }

    private Source getSource() {
        return source;
    }

    /**
     * Priority order: a known session tag, then a random brand action, then the lipstick colour
     * bucket. The last may be NONE's empty code, which means no target action.
     */
    private String resolveTargetAction() {
        if (isKnownThumbnail(sessionTag)) {
            // containsKey was checked just above, so the get cannot return null here.
            return Checks.checkNotNull(thumbnailToTemplateName.get(sessionTag));
        }
        String targetAction = pickRandomBrandAction(dataEditCenter);
        if (!TextUtils.isEmpty(targetAction)) {
            return targetAction;
        }

        return resolveLipAction();
    }

    private String resolveLipAction() {
        // No lipstick editor, or a null or empty palette, gives NONE.
        if (dataEditCenter.getLipstickEditor() == null || TextUtils.isEmpty(dataEditCenter.getLipstickEditor().getPaletteGuid())) {
            return ResultPageBCActionUnit.LipColorAction.NONE.mActionCode;
        }

        final String lipColor = dataEditCenter.getLipstickEditor().getPaletteGuid();
        if (lipColorByTemplate.containsKey(lipColor)) {
            // containsKey was checked just before, so checkNotNull only guards the map read.
            return Checks.checkNotNull(lipColorByTemplate.get(lipColor)).mActionCode;
        } else {
            return ResultPageBCActionUnit.LipColorAction.NONE.mActionCode;
        }
    }

    private List<String> loadFeatureRoomActions() {
        // The returned list is new for each call, so the shuffle in toActionCodes does not touch
        // the map.
        List<BeautyMode> modes = BeautyModeFilter.collectSupportedModes(dataEditCenter);
        return toActionCodes(modes);
    }

    private List<String> toActionCodes(List<BeautyMode> modes) {
        // Shuffles in place and keeps the first five, so up to five distinct modes are picked at
        // random. For example, seven supported modes yield five codes in random order, and three
        // yield all three.
        Collections.shuffle(modes);

        List<String> actionCodes = new ArrayList<>();
        int size = Math.min(modes.size(), 5);
        for (int i = 0; i < size; ++i) {
            BeautyMode next = modes.get(i);
            actionCodes.add(toActionCode(next));
        }
        return actionCodes;
    }

    // a card shows three articles; the stored index marks the end of the current page
    private GetResultPagesResponse.ResultListItem toResultListItem(GetResultPagesResponse response, ResultPageBCActionUnit.ActionType type) {
        // Only the first result list is used. The query's hasItems filter already ensured it
        // exists and had items before seen-filtering.
        GetResultPagesResponse.ResultListItem resultListItem = response.getResults().get(0);
        List<GetResultPagesResponse.ArticleItem> items = resultListItem.items;
        String uniqueKey = type.buildHistoryKey(source);
        ActionHistory history = new ActionHistory(uniqueKey);
        // Filtering mutates items, which is resultListItem.items, so every step below sees the
        // filtered list.
        history.filterSeenItems(items);
        // Worked example with a stored 6: ten filtered items give nextStart 6 and the page 3..5.
        // Four items give nextStart 4 and the page 1..3, and two items give 0..1. The default of 3
        // shows the first page.
        final int nextStart = Math.min(prefs.getInt(type.toString(), 3), items.size());
        // Passes a copy because resultListItem.items is replaced on the next line. The preload
        // reads the same stored index that was used above, before it advances.
        preloadImages(new ArrayList<>(resultListItem.items), type.toString());
        // Wrapped in a new ArrayList so the card's list is independent of the full list.
        resultListItem.items = new ArrayList<>(items.subList(Math.max(nextStart - 3, 0), nextStart));
        // Only the articles on the shown page have their seen counts raised.
        history.recordSeenItems(resultListItem.items);
        history.save();
        return resultListItem;
    }

    // downloads the next page of three images and advances the stored index once all of them arrived
    private void preloadImages(final List<GetResultPagesResponse.ArticleItem> items, final String key) {
        // The next page starts at the stored index and wraps to 0 when a full page of three no
        // longer fits. For example, stored 6 with 10 items preloads 6..8, while stored 9 wraps to
        // 0..2.
        int storedStart = prefs.getInt(key, 3);
        final int start = storedStart + 3 > items.size() ? 0 : storedStart;

        new PromisedTask<Void, Void, Void>() {

            // One listener is shared by the three downloads, and its counter lives as long as this
            // task.
            private RequestListener<File> listener = new RequestListener<File>() {
                int loadCount = 0;

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    // Failures are not counted, and returning false lets Glide continue normally.
                    // The index then stays where it is, and the same page is preloaded again on
                    // the next fetch.
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    loadCount++;
                    if (loadCount == 3) {
                        // The stored index moves to start + 3 only when the third file is ready.
                        // For example, 6 becomes 9, so the next fetch shows items 6..8, which are
                        // already cached.
                        prefs.putInt(key, start + 3);
                    }
                    return false;
                }
            };

            @Override
            protected Void run(Void aVoid) throws PromisedTask.TaskError {
                for (GetResultPagesResponse.ArticleItem item : items.subList(start, start + 3)) {
                    // Downloads into Glide's cache with the application context, so the request is
                    // bound to the application lifecycle rather than to the activity.
                    Glide.with(AppContext.getContext()).download(item.url).listener(listener).submit();
                }
                return null;
            }
        }.execute(null);
    }

    private boolean hasItems(GetResultPagesResponse response) {
        if (response == null) {
            return false;
        }
        List<GetResultPagesResponse.ResultListItem> list = response.getResults();
        if (list == null || list.isEmpty()) {
            return false;
        }
        GetResultPagesResponse.ResultListItem resultListItem = list.get(0);
        // Mirrors CardBinder.hasDisplayableItems but starts from the whole response.
        return resultListItem != null && resultListItem.items != null && !resultListItem.items.isEmpty();
    }

    private boolean hasTargetAction() {
        // Read by createEvents to choose the result-page operations.
        return !this.targetAction.isEmpty();
    }

    private Maybe<GetResultPagesResponse.ResultListItem> queryTargetAction() {
        // With no target action, the target card runs a feature-room query instead and consumes
        // one action from the list.
        if (targetAction.isEmpty()) {
            return queryFeatureRoomAction();
        }
        Collection<String> tagNames = new ArrayList<>();
        tagNames.add(targetAction);
        Log.info("ResultPageBCActionUnit", "QueryBC TargetAction=" + targetAction);
        // Empty responses are filtered out, so the Maybe completes without a value and the card
        // stays hidden. The map runs on the main thread, where toResultListItem reads prefs and
        // history.
        return new NetworkRequests.ResultPagesRequest(tagNames).fetch().filter(new Predicate<GetResultPagesResponse>() {
            @Override
            public boolean test(GetResultPagesResponse response) throws Exception {
                return hasItems(response);
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
            @Override
            public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response) throws Exception {
                return toResultListItem(response, ResultPageBCActionUnit.ActionType.TARGET_ACTION);
            }
        });
    }

    private Maybe<GetResultPagesResponse.ResultListItem> queryFeatureRoomAction() {
        // Returns an empty Maybe when no actions remain, for example when the target card's
        // fallback already took the only one.
        if (featureRoomActions.isEmpty()) {
            return Maybe.empty();
        }
        Collection<String> tagNames = new ArrayList<>();
        final int index = random.nextInt(featureRoomActions.size());
        // Because the action is removed, the two cards that both make feature-room queries on a
        // result page without a target action get different tags.
        final String action = featureRoomActions.remove(index);
        tagNames.add(action);

        Log.info("ResultPageBCActionUnit", "QueryBC FeatureRoomAction=" + action);
        return new NetworkRequests.ResultPagesRequest(tagNames).fetch().filter(new Predicate<GetResultPagesResponse>() {
            @Override
            public boolean test(GetResultPagesResponse response) throws Exception {
                return hasItems(response);
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
            @Override
            public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response) throws Exception {
                return toResultListItem(response, ResultPageBCActionUnit.ActionType.FEATURE_ROOM_ACTION);
            }
        });
    }

    private Maybe<GetResultPagesResponse.ResultListItem> queryTrendingAction() {
        Collection<String> tagNames = new ArrayList<>();
        // Trending always uses the fixed tag from GENERAL_ACTION_TRENDING, whatever the edit.
        tagNames.add(ActionType.GENERAL_ACTION_TRENDING.getName());

        Log.info("ResultPageBCActionUnit", "QueryBC Trending TD");
        return new NetworkRequests.ResultPagesRequest(tagNames).fetch().filter(new Predicate<GetResultPagesResponse>() {
            @Override
            public boolean test(GetResultPagesResponse response) throws Exception {
                return hasItems(response);
            }
        }).observeOn(AndroidSchedulers.mainThread()).map(new Function<GetResultPagesResponse, GetResultPagesResponse.ResultListItem>() {
            @Override
            public GetResultPagesResponse.ResultListItem apply(GetResultPagesResponse response) throws Exception {
                // The page index and history use the trending key, separate from the other two
                // cards.
                return toResultListItem(response, ResultPageBCActionUnit.ActionType.GENERAL_ACTION_TRENDING);
            }
        });
    }

    // a clicked article gets a count high enough to be filtered out afterwards
    private void recordHistory(final String uiid, final ResultPageBCActionUnit.ActionType type) {
        // Runs the read-modify-write on AsyncTask's executor rather than on the click's thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Reloads the stored map, because the history used by toResultListItem is not
                // kept. The launcher source gives a null key, so nothing is stored there.
                ActionHistory history = new ActionHistory(type.buildHistoryKey(source));
                history.putCount(uiid, 100);
                history.save();
            }
        });
    }

    public void setOnFinished(Runnable onFinished) {
        this.onFinished = onFinished;
    }

    /**
     * Binds the cards once; a second call only logs and returns. Cards are created and bound in
     * the order target, feature room, trending, so the target card's fallback query removes its
     * action before the feature-room card picks one.
     */
    public void initCards(Activity activity, View contentView, ScrollView scrollView, boolean hasTrending) {
        if (!cards.isEmpty()) {
            Log.trace("ResultPageBCActionUnit", "cards already initialized.", new NotAnError());
            return;
        }
        this.scrollView = scrollView;

        // Each card forwards its report hooks to the matching PageEvents methods of the
        // implementation chosen by source.
        cards.add(new TargetCard(activity, contentView, ActionType.TARGET_ACTION) {
            @Override
            void reportShow() {
                events.onTargetShown();
            }

            @Override
            void reportHide() {
                events.onTargetHidden();
            }

            @Override
            void reportItemClick(GetResultPagesResponse.ArticleItem item) {
                events.onTargetItemClicked(item);
            }

            @Override
            void reportItemShow(GetResultPagesResponse.ArticleItem item) {
                events.onTargetItemShown(item);
            }
        });

        cards.add(new FeatureRoomCard(activity, contentView, ActionType.FEATURE_ROOM_ACTION) {

            @Override
            void reportShow() {
                events.onFeatureRoomShown();
            }

            @Override
            void reportHide() {
                events.onFeatureRoomHidden();
            }

            @Override
            void reportItemClick(GetResultPagesResponse.ArticleItem item) {
                events.onFeatureRoomItemClicked(item);
            }

            @Override
            void reportItemShow(GetResultPagesResponse.ArticleItem item) {
                events.onFeatureRoomItemShown(item);
            }
        });

        // Trending is optional; without it only two cards are created and bound.
        if (hasTrending) {
            cards.add(new TrendingCard(activity, contentView, ActionType.GENERAL_ACTION_TRENDING) {
                @Override
                void reportShow() {
                    events.onTrendingShown();
                }

                @Override
                void reportHide() {
                    events.onTrendingHidden();
                }

                @Override
                void reportItemClick(GetResultPagesResponse.ArticleItem item) {
                    events.onTrendingItemClicked(item);
                }

                @Override
                void reportItemShow(GetResultPagesResponse.ArticleItem item) {
                    events.onTrendingItemShown(item);
                }

                @Override
                void reportTrendingCardShown() {
                    events.onTrendingMoreShown();
                }
            });
        }
        // Binding starts each card's network query, and the results arrive later on the main
        // thread.
        for (Card card : cards) {
            card.bindCard();
        }
      }

    /**
     * Reports show and article events for every visible card, regardless of its shown flag.
     */
    public void resumeCards() {
        for (Card card : cards) {
            if (card.isCardVisible()) {
                card.reportShow();
                card.reportArticles();
            }
        }
    }

    /** Lets every card send its show events again, as on a new launcher visit. */
    public void resetShowEvents() {
        // Has the same effect as pauseCards, but writes the fields directly.
        for (Card card : cards) {
            card.shown = false;
            card.reported = false;
        }
    }

    /**
     * Used for the launcher path. A card counts as shown once any part of it is on screen, and its
     * Hidden callback fires once it is fully on screen. Each fires only once until the flags are
     * cleared.
     */
    public void updateCardVisibility(ScrollView scrollView) {
        if (scrollView == null) {
            return;
        }
        // report card visibility
        for (Card card : cards) {
            // Cards still hidden because their fetch is empty or not yet done are skipped.
            if (!card.isCardVisible()) {
                continue;
            }
            boolean isPartiallyVisible = scrollView.isPartiallyVisible(card.getView());
            // Full visibility is only asked when partial visibility holds.
            boolean isAllVisible = isPartiallyVisible && scrollView.isFullyVisible(card.getView());
            if (isPartiallyVisible && !card.isShown()) {
                card.reportShow();
                card.reportArticles();
                card.setShown(true);
            }
            if (isAllVisible && !card.isReported()) {
                card.reportHide();
                card.setReported(true);
            }
        }
    }

    /**
     * Clears the shown and reported flags, so updateCardVisibility reports each card again after a
     * pause.
     */
    public void pauseCards() {
        for (Card card : cards) {
            card.resetState();
        }
    }

    // region Card
    abstract class Card {
        /**
         * The three card kinds share this inner base class. It reads the outer source, scrollView
         * and onFinished, and each subclass supplies its query through bindCard.
         */
        final ActionType type;
        final Activity activity;
        final View view;

        /**
         * Set only after a successful bind, and used for replaying item-show events.
         */
        List<GetResultPagesResponse.ArticleItem> articles;
        boolean shown;
        boolean reported;

        Card(Activity activity, View rootView, int viewId, ActionType type) {
            this.activity = activity;
            this.type = type;
            // Null when the root layout lacks this card, in which case isCardVisible is always
            // false.
            this.view = rootView.findViewById(viewId);
        }

        public View getView() {
            return view;
        }

        /**
         * Called after the articles are bound. On the launcher, show events wait for scroll
         * visibility; on the result page they are sent immediately.
         */
        void onCardShown() {
            if (onFinished != null) {
                onFinished.run();
                // Cleared after running, so only the first card to load triggers it.
                onFinished = null;
            }
            switch (source) {
                case LAUNCHER:
                    updateCardVisibility(ResultPageBCActionUnit.this.scrollView);
                    break;
                case RESULT_PAGE:
                    reportShow();
                    reportArticles();
                    break;
                default:
                    // should not reach here
                    break;
            }
        }

        boolean isCardVisible() {
            return view != null && view.getVisibility() == View.VISIBLE;
        }

        void setArticles(List<GetResultPagesResponse.ArticleItem> articles) {
            this.articles = articles;
        }

        void reportArticles() {
            // A null or empty list sends nothing, for example for a card whose fetch never
            // succeeded.
            if (articles == null || articles.isEmpty()) {
                return;
            }
            for (GetResultPagesResponse.ArticleItem article : articles) {
                reportItemShow(article);
            }
        }

        void setShown(boolean shown) {
            this.shown = shown;
        }

        boolean isShown() {
            return shown;
        }

        void setReported(boolean reported) {
            this.reported = reported;
        }

        boolean isReported() {
            return reported;
        }

        void resetState() {
            // Both flags are cleared together, so the show and fully-visible events can fire
            // again.
            setShown(false);
            setReported(false);
        }

        abstract void reportShow();

        abstract void reportItemClick(GetResultPagesResponse.ArticleItem articleItem);

        abstract void reportHide();

        abstract void reportItemShow(GetResultPagesResponse.ArticleItem articleItem);

        /**
         * Implementations start the query and subscribe a CardBinder that fills this card's view.
         */
        abstract void bindCard();
    }

    abstract class TargetCard extends Card {

        TargetCard(Activity activity, View rootView, ActionType type) {
            // Looks up the bcCardTarget view under the root.
            super(activity, rootView, R.id.bcCardTarget, type);
        }

        @Override
        public void bindCard() {
            CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                    reportItemClick(item);
                }

                @Override
                void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items) {
                    if (isCardVisible()) {
                        setArticles(items);
                        onCardShown();
                    }
                }
            };

            // The subscription is handed to cardHost, which owns its disposal. An empty Maybe
            // never calls either consumer.
            cardHost.addDisposable(queryTargetAction().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.createSuccessConsumer(), binder.createErrorConsumer()));
        }
    }

    abstract class FeatureRoomCard extends Card {

        FeatureRoomCard(Activity activity, View rootView, ActionType type) {
            // Looks up the bcCardFeatureRoom view under the root.
            super(activity, rootView, R.id.bcCardFeatureRoom, type);
        }

        @Override
        public void bindCard() {
            CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                    reportItemClick(item);
                }

                @Override
                void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items) {
                    if (isCardVisible()) {
                        setArticles(items);
                        onCardShown();
                    }
                }
            };

            // Each bind consumes one feature-room action through queryFeatureRoomAction.
            cardHost.addDisposable(queryFeatureRoomAction().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.createSuccessConsumer(), binder.createErrorConsumer()));
        }
    }

    abstract class TrendingCard extends Card {

        TrendingCard(Activity activity, View rootView, ActionType type) {
            // Looks up the bcCardTrending view under the root.
            super(activity, rootView, R.id.bcCardTrending, type);
        }

        @Override
        public void bindCard() {
            CardBinder binder = new CardBinder(activity, view, type, ResultPageBCActionUnit.this) {
                @Override
                void onItemClicked(GetResultPagesResponse.ArticleItem item) {
                    reportItemClick(item);
                }

                @Override
                void onItemsLoaded(List<GetResultPagesResponse.ArticleItem> items) {
                    if (isCardVisible()) {
                        setArticles(items);
                        onCardShown();
                    }
                }

                @Override
                protected void onCardClicked() {
                    // The trending button reports through reportTrendingCardShown, which maps to
                    // onTrendingMoreShown.
                    reportTrendingCardShown();
                }
            };

            cardHost.addDisposable(queryTrendingAction().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(binder.createSuccessConsumer(), binder.createErrorConsumer()));
        }

        /**
         * Trending-only hook called when the trending button is pressed.
         */
        abstract void reportTrendingCardShown();
    }
    // endregion

    private String toActionCode(BeautyMode beautyMode) {
        if (beautyMode == BeautyMode.EYE_LASHES) {
            // For eyelashes, the applied SKU's subtype decides the code, so the same mode can
            // yield different codes for different SKUs.
            String skuGuid = dataEditCenter.getCurrentMakeup().getEyelashes().getSkuGuid();
            ItemSubType itemSubType = ItemSubType.fromName(beautyMode, SkuManager2.getInstance().findSkuById(skuGuid, SkuUnit.isWhiteListed(skuGuid)).getSubType());
            return ResultPageBCActionUnit.itemSubTypeNames.get(itemSubType);
        }
        return beautyModeNames.get(beautyMode);
    }

    private static boolean isKnownThumbnail(String thumbnail) {
        // An empty or null tag is never treated as known.
        return !TextUtils.isEmpty(thumbnail) && thumbnailToTemplateName.containsKey(thumbnail);
    }

    /**
     * Builds the event sink for the given source. The result-page branch reads targetAction, so it
     * must only be called after targetAction has been assigned.
     */
    private PageEvents createEvents(final Source source) {
        switch (source) {
            case LAUNCHER:
                return new PageEvents() {
                    @Override
                    public void onTargetShown() {
                        // Launcher events go to the daily horoscope event with the card kind.
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setShownCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void onTargetHidden() {
                        // On the launcher, Hidden sends a content-shown event;
                        // updateCardVisibility fires it once the card is fully on screen.
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setContentShownCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void onTargetItemClicked(GetResultPagesResponse.ArticleItem item) {
                        // Launcher clicks send CLICK_POST with the card kind and no post id.
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .setClickedCard(YMKDailyHoroscopeEvent.Card.TARGET_ACTION)
                                .send();
                    }

                    @Override
                    public void onFeatureRoomShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setShownCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void onFeatureRoomItemClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .setClickedCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void onFeatureRoomHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setContentShownCard(YMKDailyHoroscopeEvent.Card.FEATURE_ROOM_ACTION)
                                .send();
                    }

                    @Override
                    public void onTrendingShown() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setShownCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void onTrendingItemClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                                .setClickedCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void onTrendingHidden() {
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                                .setContentShownCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    @Override
                    public void onTrendingMoreShown() {
                        // The trending button sends FIND_INSPIRATION as a trending click.
                        new YMKDailyHoroscopeEvent.Builder(YMKDailyHoroscopeEvent.Operation.FIND_INSPIRATION)
                                .setClickedCard(YMKDailyHoroscopeEvent.Card.TRENDING)
                                .send();
                    }

                    // Per-article show events are not sent from the launcher.
                    @Override
                    public void onFeatureRoomItemShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTargetItemShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTrendingItemShown(GetResultPagesResponse.ArticleItem item) {

                    }
                };
            case RESULT_PAGE:
                // Operations depend on whether a target action exists. With one, target is
                // BC_TARGET_ACTION and feature room is BC_FEATURE_ACTION_1. Without one, target is
                // BC_FEATURE_ACTION_1 and feature room is BC_FEATURE_ACTION_2, since the target
                // card then shows a feature-room query.
                final YMKResultPageEvent.Operation target = hasTargetAction() ? YMKResultPageEvent.Operation.BC_TARGET_ACTION : YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1;
                final YMKResultPageEvent.Operation featureRoom = hasTargetAction() ? YMKResultPageEvent.Operation.BC_FEATURE_ACTION_1 : YMKResultPageEvent.Operation.BC_FEATURE_ACTION_2;
                return new PageEvents() {
                    @Override
                    public void onTargetShown() {
                        new YMKResultPageEvent(target)
                                .send();
                    }

                    @Override
                    public void onTargetItemClicked(GetResultPagesResponse.ArticleItem item) {
                        // A click sends two events: the card operation with false, then POST_CLICK
                        // with the post id parsed from the deep link.
                        new YMKResultPageEvent(target, false)
                                .send();
                        new YMKResultPageEvent(target, YMKResultPageEvent.Operation.POST_CLICK,
                                String.valueOf(DeepLinkParser.parse(item.deeplink).postId))
                                .send();
                    }

                    @Override
                    public void onFeatureRoomShown() {
                        new YMKResultPageEvent(featureRoom)
                                .send();
                    }

                    @Override
                    public void onFeatureRoomItemClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(featureRoom, false)
                                .send();
                        new YMKResultPageEvent(featureRoom, YMKResultPageEvent.Operation.POST_CLICK,
                                String.valueOf(DeepLinkParser.parse(item.deeplink).postId))
                                .send();
                    }

                    // The result page sends no event when a card becomes fully visible.
                    @Override
                    public void onTargetHidden() {

                    }

                    @Override
                    public void onFeatureRoomHidden() {

                    }

                    @Override
                    public void onTrendingShown() {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING)
                                .send();
                    }

                    @Override
                    public void onTrendingItemClicked(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false)
                                .send();
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, YMKResultPageEvent.Operation.POST_CLICK,
                                String.valueOf(DeepLinkParser.parse(item.deeplink).postId))
                                .send();
                    }

                    @Override
                    public void onTrendingHidden() {

                    }

                    @Override
                    public void onTrendingMoreShown() {
                        // The trending button sends the trending operation with false.
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, false)
                                .send();
                    }

                    @Override
                    public void onTargetItemShown(GetResultPagesResponse.ArticleItem item) {
                        // Each bound article sends POST_SHOW with its post id under the card's
                        // operation.
                        new YMKResultPageEvent(target, YMKResultPageEvent.Operation.POST_SHOW,
                                String.valueOf(DeepLinkParser.parse(item.deeplink).postId))
                                .send();
                    }

                    @Override
                    public void onFeatureRoomItemShown(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(featureRoom, YMKResultPageEvent.Operation.POST_SHOW,
                                String.valueOf(DeepLinkParser.parse(item.deeplink).postId))
                                .send();
                    }

                    @Override
                    public void onTrendingItemShown(GetResultPagesResponse.ArticleItem item) {
                        new YMKResultPageEvent(YMKResultPageEvent.Operation.BC_TRENDING, YMKResultPageEvent.Operation.POST_SHOW,
                                String.valueOf(DeepLinkParser.parse(item.deeplink).postId))
                                .send();
                    }
                };

            // Needed so that every path returns. Both Source values are handled above, so this
            // branch only reports and returns an implementation that does nothing.
            default:
                Log.report("ResultPageBCActionUnit", new Throwable("invalid source"));
                return new PageEvents() {
                    @Override
                    public void onTargetShown() {

                    }

                    @Override
                    public void onTargetItemClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTargetHidden() {

                    }

                    @Override
                    public void onFeatureRoomShown() {

                    }

                    @Override
                    public void onFeatureRoomItemClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onFeatureRoomHidden() {

                    }

                    @Override
                    public void onTrendingShown() {

                    }

                    @Override
                    public void onTrendingItemClicked(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTrendingHidden() {

                    }

                    @Override
                    public void onTargetItemShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onFeatureRoomItemShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTrendingItemShown(GetResultPagesResponse.ArticleItem item) {

                    }

                    @Override
                    public void onTrendingMoreShown() {

                    }
                };
        }
    }
}
