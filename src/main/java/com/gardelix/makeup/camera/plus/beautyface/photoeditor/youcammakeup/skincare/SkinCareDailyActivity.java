/*
 * Shows the skin diary: six score rings (overall, spot, wrinkle, texture, dark circle, acne), a
 * skin-score line chart and an acne-grade line chart over a chosen period, and a horizontal
 * product strip picked by brand and score. At start, loadRecords picks a period on a background
 * thread and then draws through showSkinRecords, showAcneChart and showAcneSeries. Later data
 * comes back through the SkinCareDaily and AcneDaily listener callbacks after requestRecords. Each
 * redraw re-slices the full record maps (skinRecordsAll, acneRecordsAll) into per-period maps with
 * loadPeriodRecords, and those per-period maps drive both charts, cross-selection and the date
 * lookups. A cart badge is refreshed on resume after a checkout, and analytics events are
 * deduplicated through per-session id lists.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.UrlHelper;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.cyberlink.beautycircle.controller.clflurry.ClFlurryTracker;
import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RecyclerViewHelper;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.SkinCareFeatureName;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAcneCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAcneDiagnosticEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSkinCarePageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSkinCareProductEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSkinDiary;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.TestConfigHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.Value;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.AcneDetailDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.AcneTipBubbleDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.SkinCareBrandListingDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.acne.SkinCareDetailDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.AcneDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.BrandCount;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.Product;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.ProductMenuAdapter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareBrand;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareBrandCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.RecyclerVisibilityTracker;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CameraActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.CountryPickerActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.WebViewerExActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.listener.LineChartOnValueSelectListener;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.Axis;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.AxisValue;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.Line;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.LineChartData;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.PointValue;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.SelectedValue;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.ValueShape;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.model.Viewport;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.lineChart.view.LineChartView;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;
import com.pf.common.futures.FutureUtils;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Toaster;

import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import w.ScrollView;
import w.dialogs.AlertDialog;
import w.utility.RecyclerSnapHelper;

final public class SkinCareDailyActivity extends BaseFragmentActivity implements AcneDaily.Listener, SkinCareDaily.Listener, ScrollView.OnScrollViewListener {

    /**
     * Wraps one score ring: a value text, a label, a score container and a camera button that
     * replaces the score when there is no measurement. The ring index tells the acne ring apart
     * from the others and picks its analytics name.
     */
    private class ScoreHolder {
        private final View container;
        private final boolean acne;
        private View scoreContainer;
        private View cameraButton;
        private TextView valueText;
        private TextView labelText;

        /**
         * The index follows SkinCareDaily.Score ordinals. When the ring view is null, every
         * sub-view stays null and each later method checks for that before touching it.
         */
        ScoreHolder(View container, final int index) {
            this.container = container;
            this.acne = index == SkinCareDaily.Score.ACNE.ordinal();

            if (this.container != null) {
                valueText = (TextView) this.container.findViewById(R.id.score_value);
                labelText = (TextView) this.container.findViewById(R.id.score_text);
                scoreContainer = this.container.findViewById(R.id.score_container);
                cameraButton = this.container.findViewById(R.id.camera_button);
            }

            if (cameraButton != null) {
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logTap();
                        YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_RING, null);
                        YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_RING, null);
                        // The acne ring opens the acne camera and every other ring opens skin
                        // analysis. Both pass BACK_TARGET_FINISH=true to the started activity.
                        Intent intent = new Intent(SkinCareDailyActivity.this, acne ? AcneCamActivity.class : SkinCareActivity.class);
                        intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        startActivity(intent);
                    }

                    private void logTap() {
                        // The array order must match the Score ordinals used by
                        // scoreClickListener's switch: 0 all, 1 spot, 2 wrinkle, 3 texture, 4
                        // dark_circle, 5 acne. An index outside 0..5 would throw here.
                        YMKSkinDiary.start(new String[]{"all", "spot", "wrinkle", "texture", "dark_circle", "acne"}[index]).send();
                    }
                });
            }
        }

        /**
         * A negative score means there is no measurement: the text is blanked and the camera
         * button is shown. Acne grades of 4 and above display as "4+", so an acne grade of 6 shows
         * "4+" and a spot score of 0 shows "0". The ring is enabled only when the score is
         * positive or the caller marks it valid.
         */
        public void setScore(int score, boolean isValid) {
            if (valueText != null) {
                String displayText;
                if (score >= 0) {
                    if (acne && score >= 4) {
                        displayText = "4+";
                    } else {
                        displayText = String.valueOf(score);
                    }
                } else {
                    displayText = "";
                }
                valueText.setText(displayText);
            }
            showCameraButton(score < 0);
            // For example, setScore(0, false) leaves the ring disabled. setScore(-1, false) shows
            // the camera and disables the ring, but setEnabledState keeps the label enabled for
            // -1.
            setEnabledState(score, score > 0 || isValid);
        }

        /**
         * Returns whether this ring is the tapped view. Selection and bold typeface are touched
         * only when the state actually changes. A holder without a view always answers false, so
         * callers can loop over every holder.
         */
        boolean select(View tab) {
            if (container != null) {
                boolean select = container == tab;
                if (select != container.isSelected()) {
                    container.setSelected(select);
                    labelText.setTypeface(null, select ? Typeface.BOLD : Typeface.NORMAL);
                }
                return select;
            }
            else return  false;

        }

        /**
         * A ring that becomes invalid is deselected first, so a disabled ring never stays
         * selected.
         */
        public void setEnabledState(int score, boolean isValid) {
            if ((container != null)) {
                if (container.isSelected() && !isValid) {
                    container.setSelected(false);
                }

                container.setEnabled(isValid);

                if (scoreContainer != null)
                    scoreContainer.setEnabled(isValid);
                if (valueText != null)
                    valueText.setEnabled(isValid);
                if (labelText != null)
                    labelText.setEnabled(score == -1 || isValid);
            }
        }
        /**
         * The camera button and the score container are always shown in opposite states. When the
         * camera is shown, a selected ring is deselected and its label drops back to normal
         * weight; otherwise the current style is kept, and a null typeface is treated as normal.
         */
        private void showCameraButton(boolean show) {
            if (cameraButton != null) {
                int visibility;
                if (show) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.GONE;
                }
                cameraButton.setVisibility(visibility);
            }
            if (scoreContainer != null) {
                scoreContainer.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            if (container != null && container.isSelected()) {
                container.setSelected(!show);
            }

            if (labelText != null) {
                Typeface tf = labelText.getTypeface();
                labelText.setTypeface(null, show || tf == null ? Typeface.NORMAL : tf.getStyle());
            }
        }
        public View getView() {
            return container;
        }
    }

    /**
     * The order matches SkinCareDaily.Period ordinals: position i is Period.values()[i] in
     * onPeriodClicked and onPeriodTabChanged.
     */
    private final int[] periodButtonIds = {
            R.id.daily_1D,
            R.id.daily_1W,
            R.id.daily_1M,
            R.id.daily_3M,
    };

    /**
     * Parallel to periodButtonIds for the acne panel. The same index must mean the same period in
     * both arrays.
     */
    private final int[] acnePeriodButtonIds = {
        R.id.daily_1D_acne,
        R.id.daily_1W_acne,
        R.id.daily_1M_acne,
        R.id.daily_3M_acne,
    };

    /**
     * Filled in findViews. Index i of both arrays is kept in the same selected state, so picking a
     * period on either chart highlights it on both.
     */
    private final TextView[] periodTextViews = new TextView[4];
    private final TextView[] acnePeriodTextViews = new TextView[4];
    /**
     * Indexed by Score ordinal, with the acne colour last. Used for the chart line and point
     * colours and for the no-data text colour.
     */
    private final int[] scoreColors = {
            R.color.skin_care_main_style_color,
            R.color.skin_care_color_generic_red,
            R.color.skin_care_color_generic_green,
            R.color.skin_care_color_generic_purple,
            R.color.skin_care_color_generic_yellow,
            R.color.skin_care_acne_main_color,
    };
    /**
     * Indexed by Score ordinal like scoreColors. Used as the filled area colour under the skin
     * chart line.
     */
    private final int[] scoreLightColors = {
            R.color.skin_care_light_blue,
            R.color.skin_care_color_light_red,
            R.color.skin_care_color_light_green,
            R.color.skin_care_color_light_purple,
            R.color.skin_care_color_light_yellow,
            R.color.skin_care_acne_light_color,
    };
    /**
     * Indexed by Period ordinal in onPeriodTabChanged to word the "no data for this period"
     * message on both charts.
     */
    private final int[] noDataStrings = {
            R.string.skin_care_no_data_for_this_period_D1,
            R.string.skin_care_no_data_for_this_period_D7,
            R.string.skin_care_no_data_for_this_period_D30,
            R.string.skin_care_no_data_for_this_period_D90,
            R.string.skin_care_no_data_for_this_period_D180,
    };
    /**
     * One holder per score ring, indexed by Score ordinal. The last one (acne) is hidden when
     * AcneDaily is disabled.
     */
    private final ScoreHolder[] scoreHolders = new ScoreHolder[6];
    /**
     * Each message overwrites the skin chart points with random values, redraws, and posts itself
     * again after 300 ms, so once one message arrives it keeps rescheduling itself.
     */
    private final Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            jitterChartValues();
            skinLineChart.refreshChart();
            refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(), 300);
        }
    };
    private AcneDaily.AcneRecord currentAcneRecord;
    /**
     * Full record set from the last load. skinRecordsForPeriod and acneRecordsForPeriod are
     * re-derived from these for the selected period by loadPeriodRecords.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinRecordsAll;
    private TreeMap<Date, AcneDaily.AcneRecord> acneRecordsAll;
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinRecordsForPeriod;
    private TreeMap<Date, AcneDaily.AcneRecord> acneRecordsForPeriod;
    private ClickDebouncer debouncer = new ClickDebouncer();
    /**
     * Taken from the DIARY_INIT_ACNE intent extra. When set, the screen opens on the acne tab and
     * the acne chart drives which record is selected.
     */
    private boolean diaryInitAcne;
    /**
     * Set by score taps and by acne-mode chart setup. The scroll view's layout listener consumes
     * it to auto-scroll once.
     */
    private boolean scrollPending;
    /**
     * Score last drawn on the skin chart. While the acne tab is selected, onPeriodTabChanged
     * redraws the skin chart with this score instead of ACNE.
     */
    private SkinCareDaily.Score chartScore;
    private SkinCareDaily.Score selectedScore;
    private View acnePanel;
    private View leftFace;
    private View frontFace;
    private View rightFace;
    private View acneRedDot;
    private View skinRedDot;
    private TextView recordDateText;
    private TextView recordSkinAgeText;
    private ImageView avatarView;
    private LineChartView skinLineChart;
    private LineChartData skinChartData;
    private LineChartView acneLineChart;
    private LineChartData acneChartData;
    private TextView skinNoDataText;
    private TextView acneNoDataText;
    private Date today;
    private SkinCareDaily.SkinRecord currentSkinRecord;
    /**
     * One null value under the epoch date. It gives an empty chart a single blank axis slot,
     * because formatLabel returns " " for time 0.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> emptySkinRecords;
    private TreeMap<Date, AcneDaily.AcneRecord> emptyAcneRecords;
    /**
     * Cleared in loadRecords when no skin record exists in the 3-month window, which hides the
     * skin chart container.
     */
    private boolean hasSkinData = true;
    private AcneDetailDialog acneDetailDialog;
    /**
     * True while the 1D view is showing. The listener callbacks apply a 1D update only when this
     * is true, and longer-period updates only when it is false.
     */
    private boolean showingToday;
    /**
     * Set by the first 1D skin update, after which tapping the 1D tab no longer asks the server
     * again.
     */
    private boolean dailyLoaded;
    private boolean noProducts;
    private SkinCareDetailDialog skinDetailDialog;
    private Date pendingSelectDate;
    /**
     * Becomes true once a newer skin record exists than the one tapped on the chart. It is sent
     * with the page-exit event.
     */
    private boolean recordChanged;
    /**
     * Set by skin-panel period taps so that the next pending auto-scroll in the layout listener is
     * skipped.
     */
    private boolean suppressScroll;
    private ObjectAnimator scrollAnimator;
    private ProductMenuAdapter productMenuAdapter;
    private RecyclerView productGridView;
    private View backMenu;
    private View bottomLeftContainer;
    private View brandIndicator;
    private View brandBorder;
    private RecyclerVisibilityTracker visibilityTracker;
    private ImageView brandIcon;
    private TextView cartCountText;
    private View detectAcneButton;
    private View analyzeSkinButton;
    private TextView detectAcneText;
    private TextView analyzeSkinText;
    private TextView bottomBarTextSample;
    private View gradeTipView;
    private ConnectivityReceiver connectivityReceiver;
    private View scrollButton;
    private boolean acneWasEnabled;
    private ShoppingCartWidget cartWidget;
    private View cartContainer;
    private ShoppingCartWidget.CartInfo cartInfo;
    private Long cartId;
    private String pendingCartUrl;
    /**
     * Set when the user leaves for checkout or a shoppable product page. onResume clears it and
     * reloads the cart count.
     */
    private AtomicBoolean cartRefreshPending = new AtomicBoolean(false);

    private final Map<String, String> sessionParams = new TreeMap<>();
    private SkinCareBrandCenter brandCenter;
    private SkinCareBrandListingDialog brandListingDialog;
    /**
     * NULL_BRAND means no brand has been chosen yet. loadBrands picks a default only in that
     * state, so a user's choice survives later record changes.
     */
    private SkinCareBrand selectedBrand = SkinCareBrand.NULL_BRAND;
    private final Random random = new Random();
    private List<SkinCareBrand> brands = Collections.emptyList();
    /**
     * Attached to the product strip only while the brand menu is expanded (buildProductMenu with
     * showBrandIcon).
     */
    private final RecyclerSnapHelper scrollTracker = new RecyclerSnapHelper();
    /**
     * These lists keep each routine, product and brand-icon impression from being logged more than
     * once. Routines are cleared in onPause; products and icons are cleared in clearSessionData.
     */
    private final List<String> viewedRoutineIds = new ArrayList<>();
    private final List<String> viewedProductIds = new ArrayList<>();
    private final List<String> viewedBrandIcons = new ArrayList<>();
    /**
     * Replaced by the brand listing dialog's maps when it is dismissed. Logged and cleared in
     * onPause.
     */
    private Map<String, BrandCount> brandShowCounts = new HashMap<>();
    private Map<String, BrandCount> brandClickCounts = new HashMap<>();
    private List<Product> acneProducts = Collections.emptyList();

    /**
     * Subtracted from the skin chart's bottom edge so that the acne auto-scroll stops a little
     * above the acne panel.
     */
    private final int scrollOffset = ResourceUtils.getDimensionPixelSize(R.dimen.t25dp);
    /**
     * Maps each face thumbnail to a dialog face index: 0 left, 1 front, 2 right.
     */
    private final View.OnClickListener faceTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == leftFace) {
                showAcneDetailDialog(0);
            } else if (v == frontFace) {
                showAcneDetailDialog(1);
            } else if (v == rightFace) {
                showAcneDetailDialog(2);
            }
        }
    };
    /**
     * Tapping the already selected tab is ignored so the same data is not reloaded. suppressScroll
     * stops the resulting relayout from auto-scrolling the page.
     */
    private final View.OnClickListener periodClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("CheckResult")
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }
            suppressScroll = true;
            onPeriodClicked(v);
        }
    };

    private SkinCareDaily.Period currentPeriod = SkinCareDaily.Period.TITLE_1D;

    /**
     * Same as the skin period listener but without suppressScroll, so an acne period change may
     * still auto-scroll.
     */
    private final View.OnClickListener acnePeriodClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("CheckResult")
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }

            onPeriodClicked(v);
        }
    };

    /**
     * On sign-in, waits for the network config query to finish before rebuilding the screen
     * through resetBrandCenter. A null user (sign-out) does nothing here.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            if (userInfo != null) {
                NetworkConfig.query().done(new PromisedTask.Callback<NetworkConfig>() {
                    @Override
                    protected void onDone(NetworkConfig config) {
                        resetBrandCenter();
                    }
                });
            }
        }
    };

    /**
     * onScoreTabClicked updates selectedScore before the switch below, so the logged name
     * describes the newly selected ring. scrollPending makes the next layout scroll to the product
     * area.
     */
    private final View.OnClickListener scoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }
            scrollPending = true;
            onScoreTabClicked(v);

            String type;
            switch (selectedScore) {
                case ACNE:
                    type = "acne";
                    break;
                case SPOT:
                    type = "spot";
                    break;
                case WRINKLE:
                    type = "wrinkle";
                    break;
                case TEXTURE:
                    type = "texture";
                    break;
                case DARK_CIRCLE:
                    type = "dark_circle";
                    break;
                default:
                    type = "all";
                    break;
            }
            YMKSkinDiary.start(type).send();
        }
    };

    /**
     * Debounced. Does nothing with one brand or none, or on the acne tab. An expanded product menu
     * is collapsed before the dialog opens. When the dialog reports clearBrand, selectBrand also
     * switches to the overall ring; otherwise the brand is only applied and the strip is rebuilt
     * for the current score.
     */
    private final View.OnClickListener brandClickListener = debouncer.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (brands.size() <= 1 || selectedScore == SkinCareDaily.Score.ACNE) {
                return;
            }

            boolean menuShowing = productMenuAdapter != null && productMenuAdapter.isExpanded();
            if (menuShowing) {
                hideBrandMenu();
            }
            
            YMKSkinDiary.start("product_filter").send();
            
            getIntent().getStringExtra("BRAND_CENTER_KEY");
            brandListingDialog = new SkinCareBrandListingDialog(SkinCareDailyActivity.this, brands, selectedBrand, brandCenter, selectedScore, currentSkinRecord, getViewY(v), brandShowCounts, brandClickCounts,
                    new SkinCareBrandListingDialog.OnBrandSelectedListener() {
                        @Override
                        public void onBrandSelected(SkinCareBrand brand, boolean clearBrand) {
                            if (clearBrand) {
                                selectBrand(brand);
                            } else {
                                applyBrand(brand);
                                showProductList(currentProducts());
                            }
                        }
                    });
            brandListingDialog.show();

            // The dismiss listener takes the dialog's show and click counts so that onPause can
            // report them through logBrandListShown and logBrandListClicked.
            brandListingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showProductList(currentProducts());

                    brandShowCounts = brandListingDialog.getBrandProducts();
                    brandClickCounts = brandListingDialog.getChangedBrandProducts();
                    logProductsShown();
                }
            });
        }

      // Window y-coordinate of the tapped brand icon, passed so the listing dialog can place
      // itself next to it.
      private int getViewY(View v) {
        int[] locations = new int[2];
        v.getLocationInWindow(locations);
        return locations[1];
      }
    });

    private final View.OnClickListener backClickListener = debouncer.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressedAction();
        }
    });

    /**
     * Returns to the launcher, closes this screen and logs the home tap.
     */
    private final View.OnClickListener homeClickListener = debouncer.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityHelper.backToLauncher(SkinCareDailyActivity.this);
            SkinCareDailyActivity.this.finish();
            YMKSkinDiary.start("home").send();
        }
    });

    /**
     * Nothing happens without a current record or photo URL. An empty URL means the photo was
     * deleted, so only a toast is shown. The exit event is logged here because onPause skips it
     * while the detail dialog is showing.
     */
    private View.OnClickListener avatarClickListener = debouncer.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentSkinRecord == null || currentSkinRecord.originalUrl == null
                )
                return;

            if (currentSkinRecord.originalUrl.toString().isEmpty()) {
                String avatarDeleted = Globals.getInstance().getString(R.string.skin_care_photo_deleted);
                Toaster.show((CharSequence) avatarDeleted);
                return;
            }

            YMKSkinDiary.start("click_photo").send();

            logPageExit();

            skinDetailDialog = new SkinCareDetailDialog(SkinCareDailyActivity.this, currentSkinRecord, SkinCareDailyActivity.this, selectedScore);
            skinDetailDialog.show();

            skinDetailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // After a deletion, the current period is queried again and pendingSelectDate
                    // is kept so showSkinRecords can reselect that date's point. If the record is
                    // already flagged deleted, the chart is redrawn from the returned map;
                    // otherwise records for another period (1W when viewing 1D, else 1D) and then
                    // for the current one are requested, and the listener callbacks redraw.
                    if (skinDetailDialog.isRecordDeleted()) {
                        pendingSelectDate = currentSkinRecord.date;
                        SkinCareDaily.getRecords(currentPeriod).subscribe(new io.reactivex.functions.Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                            @Override
                            public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords) throws Exception {
                                SkinCareDaily.SkinRecord pendingRecord = skinRecords.get(pendingSelectDate);
                                if (pendingRecord != null && pendingRecord.isDeleted)
                                    showSkinRecords(currentPeriod, skinRecords);
                                else {
                                    switch (currentPeriod) {
                                        case TITLE_1D:
                                            SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, true);
                                            break;
                                        default:
                                            SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, true);
                                            break;
                                    }
                                    SkinCareDaily.requestRecords(currentPeriod, false);
                                }
                                clearSessionData();
                            }
                        });
                    }
                    skinDetailDialog = null;

                    // Closing the preview returns to the diary page, so the page "show" event is
                    // sent again.
                    YMKSkinDiary.start("show")
                            .setAcneRingShow(scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                            .setTookAcnePhotos(diaryInitAcne)
                            .send();
                }
            });
        }
    });

    /**
     * Registered only in debug mode (see loadAvatar). Reprocesses the current skin record.
     */
    private View.OnLongClickListener avatarLongClickListener = debouncer.wrapLongClick(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Toaster.show((CharSequence)"Processing...");
            SkinCareDaily.reprocess(currentSkinRecord);
            return true;
        }
    });

    private final ProductMenuAdapter.OnProductClickListener productMenuListener = new ProductMenuAdapter.OnProductClickListener() {
        @Override
        public void onProductClick(int position) {
            onProductMenuClicked(position);
        }
    };

    /**
     * The position is selected first so that getSelectedViewHolder returns the tapped product
     * rather than the previous selection.
     */
    private final ProductMenuAdapter.OnMoreInfoClickListener productMenuCallbacks = new ProductMenuAdapter.OnMoreInfoClickListener() {
        @Override
        public void onMoreInfoClick(int position) {
            productMenuAdapter.selectPosition(position);
            openProductLink(((ProductMenuAdapter.ProductViewHolder) productMenuAdapter.getSelectedViewHolder()).getProduct());
        }
    };

    /**
     * The superclass receives null instead of savedInstanceState, so no saved fragment state is
     * restored and the screen is always built from the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        Log.debug("SkinCareDailyActivity", "Create");

        diaryInitAcne = getIntent().getBooleanExtra("DIARY_INIT_ACNE", false);

        AccountManager.addListener(accountListener);

        setupScreen();
    }

    /**
     * Reads the acne flag from the new intent and rebuilds the whole screen through setupScreen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        diaryInitAcne = intent.getBooleanExtra("DIARY_INIT_ACNE", false);
        setupScreen();
    }

    /**
     * Order matters: the brand center and acne animation come first, then the layout is inflated,
     * and findViews must run before loadRecords and the cart setup because both use the views
     * found there.
     */
    private void setupScreen() {

        // get the brand center passed in.
        String brandCenterKey = getIntent().getStringExtra("BRAND_CENTER_KEY");
        // An absent Optional yields null, which falls through to creating a new brand center
        // below.
        if (!TextUtils.isEmpty(brandCenterKey)) {
            Optional<SkinCareBrandCenter> center = SkinCareBrandCenter.getInstance(brandCenterKey);
            brandCenter = center.isPresent() ? center.get() : null;
        }

        // if not obtained from above, create it.
        if (null == brandCenter) {
            brandCenter = new SkinCareBrandCenter();

            // Loading runs in the background and its result is ignored. Errors go to the shared
            // error consumer, and the disposable is tracked through addDisposable.
            addDisposable(brandCenter.load().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER));
        }

        File animationFolder = new File(DownloadFolderHelper.getAcneAnimationFolder());
        // The acne animation is downloaded only when the acne feature is on and its folder does
        // not exist yet.
        if (AcneDaily.isEnabled() && !animationFolder.exists()) {
            addDisposable(LauncherFragment.requestAcneAnimation());
        }

        // Snapshot used by resetBrandCenter to detect that the acne feature was turned off after
        // this screen opened.
        acneWasEnabled = AcneDaily.isEnabled();
        setContentView(R.layout.activity_skin_care_acne_daily);
        findViews();

        loadRecords();

        refreshCartIfReady();

        SkinCareDaily.sync();
        AcneDaily.sync();

        // Warns when there is no network while a skin sync is still pending.
        if (!NetworkUtils.isNetworkAvailable(Globals.getInstance()) && SkinCareDaily.isSyncPending()) {
            Toaster.show(R.string.skin_care_no_network_connection);
        }

        Globals.getInstance().registerReceiver(
                connectivityReceiver = new ConnectivityReceiver(getApplicationContext()),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );
    }

    /**
     * Syncs skin and acne data when a connectivity broadcast finds the network available while the
     * receiver still holds connected == false. The flag starts from the network state at
     * construction.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        private boolean connected = false;
        public ConnectivityReceiver(Context context) {
            this.connected = NetworkUtils.isNetworkAvailable(context);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean _connected = NetworkUtils.isNetworkAvailable(context);

            if (!connected && _connected) {
                connected = true;
                SkinCareDaily.sync();
                AcneDaily.sync();
            }
        }
    }

    /**
     * Hides the scroll hint on an upward scroll or at the top, and shows it on a downward scroll.
     * For example, scrollY 300 after 320 gives a delta of -20, so a visible hint is hidden.
     */
    @Override
    public void onScrollChanged(ScrollView who, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        if ((scrollButton.getVisibility() == View.VISIBLE && scrollY - oldScrollY < 0) || scrollY == 0) {
            hideScrollButton();
        } else if (scrollButton.getVisibility() != View.VISIBLE && scrollY - oldScrollY > 0) {
            showScrollButton();
        }
    }

    /**
     * The SELECTED_SCORE extra is a Score ordinal, and -1 means it is absent. The initial period
     * is worked out on a computation thread and applied on the main thread.
     */
    @SuppressLint("CheckResult")
    private void loadRecords() {

        int iExtraScore = getIntent().getIntExtra("SELECTED_SCORE", -1);
        if (iExtraScore != -1) {
            selectedScore = SkinCareDaily.Score.values()[iExtraScore];
        } else if (diaryInitAcne) {
            selectedScore = SkinCareDaily.Score.ACNE;
        }

      SkinCareDaily.loadHistory();
      AcneDaily.loadHistory();

    Single.just(getIntent())
      .map(new io.reactivex.functions.Function<Intent, PeriodData>() {
                    @Override
                    public PeriodData apply(Intent intent) throws Exception {
                        // The default period is 1W. The 3-month filled map decides whether the
                        // first entry is from today, in which case the view switches to 1D with
                        // showingToday and wholeLog set; otherwise the period that contains that
                        // record is used.
                        boolean wholeLog = intent.getBooleanExtra("QUERY_WHOLE_LOG", false);
                        SkinCareDaily.Period currentPeriod = SkinCareDaily.Period.TITLE_1W;
                        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords = SkinCareDaily.queryRecords(currentPeriod);
                        TreeMap<Date, SkinCareDaily.SkinRecord> wholeLogRecords = SkinCareDaily.fillPeriod(new Date(), skinRecords, SkinCareDaily.Period.TITLE_3M, false);

                        TreeMap<Date, AcneDaily.AcneRecord> acneRecords = AcneDaily.queryRecords(currentPeriod);
                        TreeMap<Date, AcneDaily.AcneRecord> wholeAcneRecords = AcneDaily.fillPeriod(new Date(), acneRecords, SkinCareDaily.Period.TITLE_3M, false);

                        // Written on the computation thread and read in the main-thread subscriber
                        // below, which hides the skin chart when it is false.
                        if (wholeLogRecords == null || wholeLogRecords.isEmpty())
                            hasSkinData = false;

                        // In acne mode the acne history chooses the initial period; otherwise the
                        // skin history does.
                        if (diaryInitAcne) {
                            if (wholeAcneRecords != null && !wholeAcneRecords.isEmpty()) {
                                AcneDaily.AcneRecord recentRecord = wholeAcneRecords.firstEntry().getValue();
                                if (recentRecord != null && DateUtils.isSameDay(recentRecord.date, new Date())) {
                                    acneRecords = AcneDaily.queryRecords(SkinCareDaily.Period.TITLE_1D);
                                    currentPeriod = SkinCareDaily.Period.TITLE_1D;
                                    showingToday = true;
                                    wholeLog = true;
                                } else {
                                    currentPeriod = AcneDaily.periodOf(recentRecord);
                                }
                            }
                        } else if (wholeLogRecords != null && !wholeLogRecords.isEmpty()) {
                            SkinCareDaily.SkinRecord recentRecord = wholeLogRecords.firstEntry().getValue();
                            if (recentRecord != null && DateUtils.isSameDay(recentRecord.date, new Date())) {
                                skinRecords = SkinCareDaily.queryRecords(SkinCareDaily.Period.TITLE_1D);
                                currentPeriod = SkinCareDaily.Period.TITLE_1D;
                                showingToday = true;
                                wholeLog = true;
                            } else {
                                currentPeriod = SkinCareDaily.periodOf(recentRecord);
                            }
                        }

                        return new PeriodData(skinRecords, acneRecords, currentPeriod, wholeLog);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<PeriodData>() {
                    @Override
                    public void accept(PeriodData data) throws Exception {
                        if (!hasSkinData)
                            skinChartContainer.setVisibility(View.GONE);

                        showSkinRecords(data.period, data.skinRecords);
                        showAcneChart(data.acneRecords, data.period);
                        showAcneSeries(data.period, true);

                        SkinCareDaily.addListener(SkinCareDailyActivity.this);
                        AcneDaily.addListener(SkinCareDailyActivity.this);

                        if (AccountManager.getAccountInfo() != null) {
                            if (data.wholeLog) {
                                SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
                                AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
                            }

                            SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
                            AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
                        } else if (hasSkinRecords()){
                            SkinCareDaily.SkinRecord mostRecent = skinRecordsAll.lastEntry().getValue();
                            Intent intent = getIntent();
                            intent.putExtra("AvatarThumbnail", mostRecent.avatarUrl.toString());
                        }
                    }
                });
    }

    private void findViews() {

        scrollView = (ScrollView) findViewById(R.id.skinDetailListView);
        scrollView.setOnScrollViewListener(this);
        // Runs the pending auto-scroll on the next layout while the product panel is visible. On
        // the acne tab it scrolls to just above the acne panel and shows the scroll hint; on other
        // tabs it scrolls to the bottom.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (scrollPending && productPanel.getVisibility() != View.GONE) {
                    scrollPending = false;
                    if (suppressScroll) {
                        suppressScroll = false;
                        return;
                    }
                    switch (selectedScore) {
                        case ACNE:
                            scrollView.smoothScrollTo(0, skinChartContainer.getBottom() - scrollOffset);
                            showScrollButton();
                            break;
                        default:
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                            break;
                    }
                }
            }
        });

        View ageHeader = findViewById(R.id.ageHeader);
        skinChartContainer = findViewById(R.id.skinLineChart);
        scorePanel = findViewById(R.id.scorePanel);
        productPanel = findViewById(R.id.productPanel);
        productGridView = (RecyclerView)findViewById(R.id.productGridView);
        visibilityTracker = new RecyclerVisibilityTracker(productGridView);

        acnePanel = findViewById(R.id.acnePanel);
        acnePanel.setVisibility(AcneDaily.isEnabled() ? View.VISIBLE : View.GONE);

        leftFace = findViewById(R.id.leftFace);
        frontFace = findViewById(R.id.frontFace);
        rightFace = findViewById(R.id.rightFace);

        // Set click listeners for face tabs
        leftFace.setOnClickListener(faceTabClickListener);
        frontFace.setOnClickListener(faceTabClickListener);
        rightFace.setOnClickListener(faceTabClickListener);

        View backButton = findViewById(R.id.back_button);
        if (null != backButton) {
            backButton.setOnClickListener(backClickListener);
        }
        View homeButton = findViewById(R.id.back_home);
        if (null != homeButton) {
            homeButton.setOnClickListener(homeClickListener);
        }

        cartContainer = findViewById(R.id.cartContainer);
        cartCountText = (TextView) findViewById(R.id.cartCount);

        recordDateText = (TextView) ageHeader.findViewById(R.id.record_date);
        recordSkinAgeText = (TextView) ageHeader.findViewById(R.id.record_skin_age);
        avatarView = (ImageView) ageHeader.findViewById(R.id.post_avatar);

        // Each ring gets the debounced score listener. The last ring (acne) is hidden when
        // AcneDaily is disabled.
        for (int i = 0; i < scoreHolders.length; i++) {
            scoreHolders[i] = new ScoreHolder(scorePanel.findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]), i);
            scoreHolders[i].getView().setOnClickListener(debouncer.wrap(scoreClickListener));

            if (!AcneDaily.isEnabled() && i == scoreHolders.length - 1) {
                scoreHolders[i].getView().setVisibility(View.GONE);
            }
        }

        // Both period rows share index order with periodButtonIds and acnePeriodButtonIds.
        for (int i = 0; i < periodTextViews.length; ++i) {
            periodTextViews[i] = (TextView) skinChartContainer.findViewById(periodButtonIds[i]);
            periodTextViews[i].setOnClickListener(debouncer.wrap(periodClickListener));
            periodTextViews[i].setEnabled(true);

            acnePeriodTextViews[i] = (TextView) acnePanel.findViewById(acnePeriodButtonIds[i]);
            acnePeriodTextViews[i].setOnClickListener(debouncer.wrap(acnePeriodClickListener));
            acnePeriodTextViews[i].setEnabled(true);

        }
        skinNoDataText = (TextView) skinChartContainer.findViewById(R.id.no_data_text);
        acneNoDataText = (TextView) acnePanel.findViewById(R.id.no_data_text_acne);
        skinLineChart = (LineChartView) skinChartContainer.findViewById(R.id.line_chart_view);
        skinLineChart.setOnValueTouchListener(new SkinChartClickListener());
        // Automatic viewport calculation is off because setChartViewport always sets a fixed 0–100
        // vertical range.
        skinLineChart.setViewportCalculationEnabled(false);
        acneLineChart = (LineChartView) acnePanel.findViewById(R.id.acne_line_chart_view);

        acneLineChart.setOnValueTouchListener(new AcneChartClickListener());
        acneLineChart.setViewportCalculationEnabled(false);

        // Fixed when the views are found. loadPeriodRecords fills periods relative to this date,
        // not to the current time.
        today = new Date(System.currentTimeMillis());

        // Placeholder maps with a single null value at the epoch, drawn when a period has no
        // records.
        emptySkinRecords = new TreeMap<>();
        emptySkinRecords.put(new Date(0), null);
        emptyAcneRecords = new TreeMap<>();
        emptyAcneRecords.put(new Date(0), null);

        brandIcon = (ImageView) productPanel.findViewById(R.id.brandIcon);
        brandIcon.setOnClickListener(brandClickListener);
        brandIndicator = productPanel.findViewById(R.id.brandIndicator);
        brandBorder = productPanel.findViewById(R.id.brandBorder);

        backMenu = productPanel.findViewById(R.id.backMenu);
        backMenu.setOnClickListener(debouncer.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBrandMenu();
            }
        }));

        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);

        acneRedDot = findViewById(R.id.acneRedDot);
        skinRedDot = findViewById(R.id.skinRedDot);

        detectAcneButton = findViewById(R.id.detectAcneBtn);
        detectAcneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YMKSkinDiary.start("detect_acne").send();
                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_BUTTON, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_BUTTON, null);
                Intent intent = new Intent(SkinCareDailyActivity.this, AcneCamActivity.class);
                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });
        if (AcneDaily.isEnabled())
            detectAcneButton.setVisibility(View.VISIBLE);

        analyzeSkinButton = findViewById(R.id.analyzeSkinBtn);
        analyzeSkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkinDiary.start("analyze_skin").send();
                Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });

        detectAcneText = (TextView) findViewById(R.id.detectAcneText);
        analyzeSkinText = (TextView) findViewById(R.id.analyzeSkinText);
        bottomBarTextSample = (TextView) findViewById(R.id.bottomBarTextSample);
        SkinCareCtrl.fitTextSize(bottomBarTextSample);
        // Fits the sample text, then copies its size to both bottom-bar labels once the acne
        // button is visible, and removes itself after that first copy. While the button is hidden
        // the listener stays attached.
        bottomBarTextSample.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top,int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (detectAcneButton.getVisibility() == View.VISIBLE) {
                    bottomBarTextSample.removeOnLayoutChangeListener(this);
                    float textSize = bottomBarTextSample.getTextSize();
                    detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    analyzeSkinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        });

        gradeTipView = findViewById(R.id.gradeTip);
        gradeTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                gradeTipView.getLocationInWindow(location);
                // The tip bubble is anchored at the horizontal centre and top edge of the tip
                // icon, in window coordinates.
                AcneTipBubbleDialog dialog = new AcneTipBubbleDialog(SkinCareDailyActivity.this, location[0] + gradeTipView.getWidth() / 2, location[1]);
                dialog.show();
            }
        });
        gradeTipView.setVisibility(AcneDaily.isEnabled() ? View.VISIBLE : View.GONE);

        scrollButton = findViewById(R.id.scrollBtn);
    }

    /**
     * Does nothing while the bounce is running, when signed out, or when acne is disabled.
     * Otherwise the hint bounces 5dp up and down without end, starting after 800 ms.
     */
    private void showScrollButton() {
        if (scrollAnimator != null && scrollAnimator.isStarted()) return;

        if (AccountManager.getAccountInfo() == null) return;

        if (!AcneDaily.isEnabled()) return;

        scrollAnimator = ObjectAnimator.ofFloat(scrollButton, "translationY",
                0, ResourceUtils.getDimensionPixelSize(R.dimen.t5dp));
        scrollAnimator.setInterpolator(new AccelerateInterpolator());
        scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scrollAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scrollAnimator.setStartDelay(800);

        scrollButton.setVisibility(View.VISIBLE);
        scrollAnimator.start();
    }

    /**
     * INVISIBLE keeps the hint's layout space, so hiding it does not shift the page.
     */
    private void hideScrollButton() {
        scrollButton.setVisibility(View.INVISIBLE);
        if (scrollAnimator != null && scrollAnimator.isStarted())
            scrollAnimator.cancel();
    }

    /**
     * All three face result images must be present. If any is empty, the photo is treated as
     * deleted and only a toast is shown.
     */
    @SuppressLint("CheckResult")
    private void showAcneDetailDialog(int faceIndex) {
        if (currentAcneRecord == null) return;

        if (TextUtils.isEmpty(currentAcneRecord.leftFaceResultImg) ||
                TextUtils.isEmpty(currentAcneRecord.frontFaceResultImg) ||
                TextUtils.isEmpty(currentAcneRecord.rightFaceResultImg)) {
            Toaster.show((CharSequence) Globals.getInstance().getString(R.string.skin_care_photo_deleted));
            return;
        }

        acneDetailDialog = new AcneDetailDialog(this, this, currentAcneRecord, faceIndex);
        acneDetailDialog.show();
        acneDetailDialog.setOnDismissListener(di -> onAcneDetailDismissed(di));
    }

    /**
     * When the dialog changed the data, its record replaces currentAcneRecord and the current
     * period is fetched again. The dialog reference is cleared in every case.
     */
    private void onAcneDetailDismissed(DialogInterface di) {
        if (acneDetailDialog.isDataChanged()) {
            Date selectedDate = currentAcneRecord.date;
            currentAcneRecord = acneDetailDialog.getRecord();
            SkinCareDailyActivity activity = this;
            AcneDaily.getRecords(currentPeriod).subscribe(map ->
                    activity.onAcneRecordsUpdated(map));
        }

        acneDetailDialog = null;
    }

    /**
     * Decides from currentAcneRecord, not from the fetched map. A deleted record is redrawn at
     * once; otherwise fresh records for another period and then for the current one are requested,
     * and the listener callbacks redraw.
     */
    private void onAcneRecordsUpdated(TreeMap map) throws Exception {
        if (currentAcneRecord.isDeleted)
            showAcneRecord(currentAcneRecord, true);
        else {
            switch (currentPeriod) {
                case TITLE_1D:
                    AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, true);
                    break;
                default:
                    AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, true);
                    break;
            }

            AcneDaily.requestRecords(currentPeriod, false);
        }
    }

    /**
     * Has three paths. Tapping 1D fetches 1D skin and acne records separately and sets
     * showingToday. Tapping a longer period while on 1D fetches that period's records. Switching
     * between longer periods re-slices the records already held through onPeriodTabChanged.
     */
    @SuppressLint("CheckResult")
    private void onPeriodClicked(View clickedView) {
        if (periodTextViews[0] != clickedView && acnePeriodTextViews[0] != clickedView) {
            showingToday = false;

            if (currentPeriod == SkinCareDaily.Period.TITLE_1D) {
                SkinCareDaily.Period period = SkinCareDaily.Period.TITLE_1D;
                for (int i = 0; i < periodTextViews.length; i++) {
                    if (clickedView == periodTextViews[i] ||
                            clickedView == acnePeriodTextViews[i]) {
                        period = SkinCareDaily.Period.values()[i];
                    }
                }

                // The zip writes into these maps through mergeRecords, so its consumer only gets a
                // Boolean. target is an effectively final copy for the lambda.
                TreeMap skinMap = new TreeMap();
                TreeMap acneMap = new TreeMap();
                SkinCareDaily.Period target = period;
                Single.zip(
                    SkinCareDaily.getRecords(period),
                    AcneDaily.getRecords(period),
                    (skinRecords, acneRecords) -> mergeRecords(skinMap, acneMap, skinRecords, acneRecords))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean done) throws Exception {
                            showAcneChart(acneMap, target);
                            showSkinRecords(target, skinMap);
                            showAcneSeries(target, true);
                        }
                    }, RxSchedulers.ERROR_CONSUMER);
            } else {
                onPeriodTabChanged(clickedView);
            }

        } else {
            SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new io.reactivex.functions.Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                @Override
                public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords) throws Exception {
                    showSkinRecords(SkinCareDaily.Period.TITLE_1D, skinRecords);
                    showingToday = true;

                    // Asks the server for today's records only until the first 1D update has
                    // arrived (dailyLoaded).
                    if (!dailyLoaded)
                        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
                }
            }, RxSchedulers.ERROR_CONSUMER);

            AcneDaily.getRecords(SkinCareDaily.Period.TITLE_1D).subscribe(new io.reactivex.functions.Consumer<TreeMap<Date, AcneDaily.AcneRecord>>() {
                @Override
                public void accept(TreeMap<Date, AcneDaily.AcneRecord> acneRecords) throws Exception {
                    showAcneChart(acneRecords, SkinCareDaily.Period.TITLE_1D);
                    showAcneSeries(SkinCareDaily.Period.TITLE_1D, true);
                    showingToday = true;

                    if (!dailyLoaded)
                        AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
                }
            }, RxSchedulers.ERROR_CONSUMER);
        }

        logPeriodEvent(clickedView);
    }

    /**
     * Zip combiner: copies both results into the caller's maps and returns true as the signal that
     * both are ready.
     */
    private static Boolean mergeRecords(TreeMap skinMap, TreeMap acneMap, TreeMap skinRecords, TreeMap acneRecords) throws Exception {
        skinMap.putAll(skinRecords);
        acneMap.putAll(acneRecords);
        return true;
    }

    /**
     * Only the skin period buttons are matched, so a tap on an acne period button leaves index at
     * -1 and sends nothing.
     */
    private void logPeriodEvent(View v) {
        int index = -1;
        for (int i = 0; i < periodTextViews.length; ++i) {
            if (periodTextViews[i] == v) {
                index = i;
                break;
            }
        }
        String type = null;
        if (index == 0) {
            type = "one_day";
        } else if (index == 1) {
            type = "one_week";
        } else if (index == 2) {
            type = "one_month";
        } else if (index == 3) {
            type = "three_month";
        } else if (index == 4) {
            type = "six_month";
        }
        if (type != null) {
            YMKSkinDiary.start(type).send();
        }
    }

    /**
     * Replaces the full skin record set. Outside acne mode it re-applies the score tab (overall by
     * default) and the period tab, then draws the chart, falling back to the overall score on the
     * acne tab, and shows the last record. A pending date from a deletion is selected on the chart
     * and then cleared.
     */
    private void showSkinRecords(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords) {
        this.skinRecordsAll = skinRecords;
        SkinCareDaily.prepareRecords(this.skinRecordsAll);
        if (!diaryInitAcne) {
            onScoreTabClicked(scoreHolders[(selectedScore == null ? SkinCareDaily.Score.ALL : selectedScore).ordinal()].getView());
            onPeriodTabChanged(periodTextViews[period.ordinal()]);
        }
        showSkinChart(period, selectedScore == null || selectedScore == SkinCareDaily.Score.ACNE ? SkinCareDaily.Score.ALL : selectedScore);
        showSkinRecord(!hasSkinRecords() ? null : (SkinCareDaily.SkinRecord) skinRecordsAll.lastEntry().getValue(), (Date)null);

        if (pendingSelectDate != null)  {
            Map<Date, SkinCareDaily.SkinRecord> records = SkinCareDaily.fillPeriod(new Date(), skinRecords, period, false);
            selectSkinRecordOnChart(records, pendingSelectDate);
            pendingSelectDate = null;
        }
    }

    /**
     * i counts every entry in map order, matching the x positions used in showSkinChartData. The
     * point at that position on the last line is selected.
     */
    private void selectSkinRecordOnChart(Map<Date, SkinCareDaily.SkinRecord> records, Date selectDate) {
        Log.debug("SkinCareDailyActivity", "selectCurSkinRecord start");
        int i = 0;

        for (SkinCareDaily.SkinRecord record : records.values()) {
            Log.debug("SkinCareDailyActivity", "selectCurSkinRecord");
            if (record.date.equals(selectDate)) {
                Log.debug("SkinCareDailyActivity", "selectCurSkinRecord mLineChart selectValue");
                skinLineChart.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, i, SelectedValue.SelectedValueType.LINE));
                return;
            }
            ++i;
        }
    }

    /**
     * Both the per-period map and the full map must be non-empty. A filled period that holds only
     * placeholders still counts as having records.
     */
    private boolean hasSkinRecords() {
        return skinRecordsForPeriod != null && !skinRecordsForPeriod.isEmpty() &&
            skinRecordsAll != null && !skinRecordsAll.isEmpty();
    }

    private boolean hasAcneRecords() {
        return acneRecordsForPeriod != null && !acneRecordsForPeriod.isEmpty() &&
                acneRecordsAll != null && !acneRecordsAll.isEmpty();
    }

    /**
     * A null or empty list hides the panel. Otherwise the strip is rebuilt in its current expanded
     * or collapsed state.
     */
    private void showProductList(List<Product> products) {
        noProducts = CollectionUtils.isEmpty((Collection<?>) products);
        productPanel.setVisibility(noProducts ? View.GONE : View.VISIBLE);

        if (!noProducts) {
            if (productMenuAdapter != null && productMenuAdapter.isExpanded()) {
                showBrandMenu();
            } else {
                hideBrandMenu();
            }
        }
    }

    /**
     * A null record clears the acne products. Otherwise products are fetched for the record's
     * grade, acne types and areas. An empty response string parses to an empty list, and only a
     * non-empty result replaces acneProducts, so an empty answer keeps the earlier list.
     */
    private void loadAcneProducts(AcneDaily.AcneRecord record) {
        if (record == null) {
            acneProducts = Collections.emptyList();
            return;
        }

        NetworkUser.querySkinCareProducts(AccountManager.getAccountToken(),
                record.geaGrade, AcneDaily.getAcneTypes(record), AcneDaily.getAcneAreas(record),
            false, record.doctor, record.tight,
            Value.getLocale(),
            null, null,
            AppUtils.getAppVersion())
            .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                @Override
                protected List<SkinCareDaily.Product> run(String s) throws TaskError {
                    List<SkinCareDaily.Product> products = Collections.emptyList();
                    if (!TextUtils.isEmpty(s))
                        products = Model.parseList(SkinCareDaily.Product.class, s);

                    return products;
                }
            }).done(new PromisedTask.Callback<List<SkinCareDaily.Product>>() {
                @Override
                protected void onDone(List<SkinCareDaily.Product> products) {
                    if (!CollectionUtils.isEmpty((Collection<?>) products)) {
                        ImmutableList.Builder builder = ImmutableList.builder();
                        for (SkinCareDaily.Product product : products) {
                            builder.add(new Product(product));
                        }
                        acneProducts = builder.build();
                        // The strip is refreshed only while the acne tab is selected. Otherwise
                        // the products wait until currentProducts is next called.
                        if (selectedScore == SkinCareDaily.Score.ACNE)
                            showProductList(acneProducts);
                    }
                }
            });
    }

    /**
     * On the acne tab, the first product supplies the brand icon, and the brand impression is
     * logged only when the permission check passes. Elsewhere, no brand or no record gives null,
     * which hides the panel. ALL_BRAND joins the products of every brand; a single brand with
     * nothing to offer is replaced by a random brand that has products.
     */
    private List<Product> currentProducts() {
        if (selectedScore == SkinCareDaily.Score.ACNE) {
            if (CollectionUtils.isEmpty((Collection<?>) acneProducts)) {
                return null;
            } else {
                brandIndicator.setVisibility(View.GONE);
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_acne_border);
                if (PermissionChecker.forActivity(this).pass()) {
                    Glide.with(this)
                        .load(Uri.parse(acneProducts.get(0).getBrandIconUrl()))
                        .into(brandIcon);
                  productsOfBrandId(acneProducts.get(0).getBrandId());
                }

                return acneProducts;
            }
        }

        if (selectedBrand == SkinCareBrand.NULL_BRAND || currentSkinRecord == null)
            return null;

        List<Product> products = new ArrayList<>();
        if (selectedBrand.getId().equals(SkinCareBrand.ALL_BRAND.getId())) {
            for (SkinCareBrand brand : brands) {
                products.addAll(productsOfBrand(brand));
            }
        } else {
            products = productsOfBrand(selectedBrand);
            if (products.isEmpty()) {
                products = fallbackProducts(products);
            }
        }

        // Re-applies the chosen brand so the icon and border match. After a fallback,
        // selectedBrand is already the fallback brand.
        applyBrand(selectedBrand);

        return products;
    }

    /**
     * Works on a copy of brands because pickRandomBrand removes candidates. When no brand has
     * products, the input list is returned unchanged.
     */
    private List<Product> fallbackProducts(List<Product> products) {
        Optional<SkinCareBrand> fallbackBrand = pickRandomBrand(new ArrayList<>(brands));
        if (fallbackBrand.isPresent()) {
            products = productsOfBrand(fallbackBrand.get());
            applyBrand(fallbackBrand.get());
        }

        return products;
    }

    /**
     * Removes each empty pick, so the loop always ends. For example, with three brands and a first
     * pick without products, two candidates remain. The list passed in is changed.
     */
    private Optional<SkinCareBrand> pickRandomBrand(List<SkinCareBrand> brandCandidates) {
        while (!brandCandidates.isEmpty()) {
            SkinCareBrand next = brandCandidates.get(random.nextInt(brandCandidates.size()));
            if (!productsOfBrand(next).isEmpty())
                return Optional.of(next);

            brandCandidates.remove(next);
        }

        return Optional.absent();
    }

    /**
     * Each score tab asks for products matching its own score plus skin age, and ALL ranks
     * products using all four scores. ACNE has no case and yields an empty list. Requires
     * currentSkinRecord and selectedScore to be non-null.
     */
    private List<Product> productsOfBrand(SkinCareBrand brand) {
        List<Product> products = Collections.emptyList();

        switch (selectedScore) {
            case SPOT:
                products = brandCenter.getProductsByScore(brand.getId(), Product.Type.SPOT, currentSkinRecord.skinAge, currentSkinRecord.spot);
                break;
            case WRINKLE:
                products = brandCenter.getProductsByScore(brand.getId(), Product.Type.WRINKLE, currentSkinRecord.skinAge, currentSkinRecord.wrinkle);
                break;
            case TEXTURE:
                products = brandCenter.getProductsByScore(brand.getId(), Product.Type.TEXTURE, currentSkinRecord.skinAge, currentSkinRecord.texture);
                break;
            case DARK_CIRCLE:
                products = brandCenter.getProductsByScore(brand.getId(), Product.Type.DARK_CIRCLE, currentSkinRecord.skinAge, currentSkinRecord.darkCircle);
                break;
            case ALL:
                products = brandCenter.getRankedProducts(brand.getId(), currentSkinRecord.skinAge, currentSkinRecord.spot, currentSkinRecord.wrinkle, currentSkinRecord.texture, currentSkinRecord.darkCircle);
                break;
        }

        return products;
    }

    /**
     * On a successful checkout, the URL is kept so loadCartCount can read its cookies, a cart
     * refresh is flagged for onResume, and the item count is logged. On failure, the toast tells a
     * server error apart from a missing network.
     */
    private void setupCart() {
        cartWidget = new ShoppingCartWidget.Builder(this, cartContainer)
                .setCountView(cartCountText)
                .setCheckoutCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        if (openCartLink(s)) {
                            pendingCartUrl = s;
                            cartRefreshPending.set(true);
                            cartInfo = cartWidget.getCartInfo();
                            YMKSkinDiary.start("shop_cart")
                                    .setNumItem(cartInfo != null ? cartInfo.getItemCount() : 0)
                                    .send();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.error("SkinCareDailyActivity", "shoppingCartWidget checkout cart server response error.", throwable);
                        if (YMKNetworkAPI.isNetworkAvailable())
                            Toaster.show(R.string.network_server_not_available);
                        else
                            Toaster.show(R.string.network_not_available);
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    /**
     * Needs both cart views, so it has an effect only after findViews has run.
     */
    private void refreshCartIfReady() {
        if (null == cartContainer || null == cartCountText)
            return;

        setupCart();
        loadCartCount();
    }

    /**
     * Runs from every onResume while signed in (through checkAccount). It requests 1W and 1D
     * records for skin and acne, reloads the cart and starts both syncs.
     */
    private void onAccountLoggedIn() {
        CountryPickerActivity.restoreCountry(this, this);
        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
        SkinCareDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
        AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.requestRecords(SkinCareDaily.Period.TITLE_1D, false);
        refreshCartIfReady();
        SkinCareDaily.sync();
        AcneDaily.sync();
    }

    /**
     * Returns false without the permission check passing. http and https URLs open in the in-app
     * web viewer with a rebuilt URL; any other scheme goes to Intents.handleUri. Any exception is
     * logged and yields false.
     */
    private boolean openCartLink(String cartUrl) {
        boolean linkOpened = false;
        ActivityUtils.PermissionResult permission = PermissionChecker.forActivity(this);
        if (!permission.pass())
            return linkOpened;

        try {
            Uri cartUri = Uri.parse(cartUrl);
            String scheme = cartUri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                cartUrl = UrlHelper.buildUrl(cartUrl, cartUri, null, null);
                Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", cartUrl);
                intent.putExtra("Title", Globals.getInstance().getString(R.string.ycs_shopping_cart_title));
                intent.putExtra("PULL_TO_REFRESH", false);
                startActivity(intent);
                linkOpened = true;
            } else {
                Intents.handleUri(this, cartUri, "ymk", "", true, true);
                linkOpened = true;
            }
        } catch (Exception e) {
            Log.debug("SkinCareDailyActivity", "", e);
        }

        return linkOpened;
    }

    /**
     * Loops over every holder so that each ring updates its own state. selectedIndex ends as the
     * last ring that matches. Index 5 is the acne ring, whose colour goes to the acne no-data
     * text.
     */
    private void onScoreTabClicked(View v) {
        int selectedIndex = -1;
        for (int i = 0; i < scoreHolders.length; ++i) {
            if (scoreHolders[i].select(v)) {
                selectedIndex = i;
            }
        }
        if (selectedIndex != -1) {

            if(selectedIndex==5) {
                acneNoDataText.setTextColor(getResources().getColor(scoreColors[selectedIndex]));
            }else{
                skinNoDataText.setTextColor(getResources().getColor(scoreColors[selectedIndex]));
            }

            // Only a real change of score redraws. A skin score recolours the chart, hides the
            // acne panel and shows the cart when the badge reads "99+" or a positive count. The
            // acne score shows the acne panel and hides the cart.
            if (SkinCareDaily.Score.values()[selectedIndex] != selectedScore) {
                selectedScore = SkinCareDaily.Score.values()[selectedIndex];
                if (selectedIndex != 5) {
                    showSkinChartTab(selectedScore);
                    acnePanel.setVisibility(View.GONE);
                    String cartCount = cartCountText.getText().toString();
                    if ("99+".equals(cartCount) || Integer.parseInt(cartCount) > 0) {
                        cartContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    acnePanel.setVisibility(View.VISIBLE);
                    cartContainer.setVisibility(View.GONE);
                }
                showProductList(currentProducts());
            }
        }
    }

    /**
     * Selects the same index on both period rows. A view matching neither row leaves period null
     * and changes nothing. The acne record panel reloads only in acne mode, because diaryInitAcne
     * is passed as the reload flag.
     */
    private void onPeriodTabChanged(View v) {
        SkinCareDaily.Period period = null;
        for (int i = 0; i < periodTextViews.length; ++i) {
            boolean selected = v == periodTextViews[i] || v == acnePeriodTextViews[i];
            periodTextViews[i].setSelected(selected);
            periodTextViews[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            acnePeriodTextViews[i].setSelected(selected);
            acnePeriodTextViews[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (selected) {
                period = SkinCareDaily.Period.values()[i];
            }
        }

        if (period != null) {

            // update no data string
            skinNoDataText.setText(Globals.getInstance().getString(noDataStrings[period.ordinal()]));
            acneNoDataText.setText(Globals.getInstance().getString(noDataStrings[period.ordinal()]));

            currentPeriod = period;
            showSkinChart(currentPeriod, selectedScore == SkinCareDaily.Score.ACNE ? chartScore : selectedScore);
            showAcneSeries(currentPeriod, diaryInitAcne);
        }
    }

    /**
     * scoreHint is 0 (ring disabled) when records exist and this is not today's empty slot, and -1
     * (camera shown) otherwise. For example, tapping today on the acne chart with no skin record
     * passes today's date, so the skin rings show cameras, while an empty past day shows disabled
     * zeros.
     */
    private void showSkinRecord(SkinCareDaily.SkinRecord record, Date date) {
        currentSkinRecord = record;
        boolean drawPlaceholder = record == null && date != null && DateUtils.isToday(date);
        int scoreHint = hasSkinRecords() && !drawPlaceholder ? 0 : -1;
        scoreHolders[SkinCareDaily.Score.ALL.ordinal()].setScore(record != null ? record.totalScore : scoreHint ,record != null);
        scoreHolders[SkinCareDaily.Score.SPOT.ordinal()].setScore(record != null ? record.spot : scoreHint,record != null);
        scoreHolders[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(record != null ? record.wrinkle : scoreHint,record != null);
        scoreHolders[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(record != null ? record.texture : scoreHint,record != null);
        scoreHolders[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(record != null ? record.darkCircle : scoreHint,record != null);
        recordDateText.setText(record != null ? DateUtils.formatDate(record.date) + " " + DateUtils.formatTime(record.date) : "");
        recordSkinAgeText.setText(record != null ? String.valueOf(record.skinAge) : "0");

        // Brands, avatar and products all depend on the newly set currentSkinRecord, so they must
        // run after it is assigned.
        loadBrands(record);

        setRecordAge(record);
        loadAvatar(record);

        showProductList(currentProducts());
    }

    /**
     * On the acne tab, the product panel follows the info panel's visibility, but stays hidden
     * while there are no acne products.
     */
    private void setAcneInfoVisibility(int infoVisibility) {
        acnePanel.findViewById(R.id.acneInfoPanel).setVisibility(infoVisibility);
        if (selectedScore == SkinCareDaily.Score.ACNE) {
            productPanel.setVisibility(CollectionUtils.isEmpty((Collection<?>) acneProducts) ? View.GONE : infoVisibility);
        }
    }

    /**
     * Has three cases. Today with no record shows the camera (-1). With records in the period, a
     * missing day shows a disabled 0 and an existing record shows its grade, reselecting the ring
     * on the acne tab. With no records at all, it shows a disabled 0.
     */
    private void updateAcneScore(AcneDaily.AcneRecord record, Date date) {
        loadAcneProducts(record);
        if (DateUtils.isToday(date) && record == null) {
            scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(-1,false);
            setAcneInfoVisibility(View.GONE);
        } else if (hasAcneRecords()) {
            if (record == null) {
                scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(0,false);
                setAcneInfoVisibility(View.GONE);
            } else {
                scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(record.geaGrade,true);
                if (selectedScore == SkinCareDaily.Score.ACNE) {
                    View acneView = scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView();
                    scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].select(acneView);
                }
                setAcneInfoVisibility(View.VISIBLE);
            }
        } else {
            scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].setScore(0 , false);
            setAcneInfoVisibility(View.GONE);
        }
    }

    /**
     * Brands are matched to the record's age and scores. A null record or a missing brand center
     * gives none. A default is picked only while no brand is chosen.
     */
    private void loadBrands(SkinCareDaily.SkinRecord record) {
        if (null != brandCenter && null != record) {
            brands = brandCenter.findBrands(record.skinAge, record.spot, record.wrinkle,
                    record.texture, record.darkCircle);
        } else {
            brands = Collections.emptyList();
        }

        if (selectedBrand == SkinCareBrand.NULL_BRAND && !brands.isEmpty()) {
            // pick a default brand
            selectDefaultBrand();
        }
    }

    /**
     * An index of -1 (no usable brand) leaves selectedBrand unchanged.
     */
    private void selectDefaultBrand() {
        int index = findDefaultBrandIndex();
        if (index >= 0) {
            selectBrand(brands.get(index));
        }
    }

    /**
     * Prefers the first enabled brand that has products. Enabled brands without products are
     * dropped, while disabled ones stay in the pool for the random pick. The result is an index
     * into the original brands list.
     */
    private int findDefaultBrandIndex() {
        List<SkinCareBrand> availableBrands = new ArrayList<>(brands);

        // prefer the first enabled brand that has products.
        for (Iterator<SkinCareBrand> iterator = availableBrands.iterator(); iterator.hasNext(); ) {
            SkinCareBrand nextBrand = iterator.next();
            if (nextBrand.isEnabled()) {
                if (!productsOfBrand(nextBrand).isEmpty())
                    return brands.indexOf(nextBrand);

                iterator.remove();
            }
        }

        if (availableBrands.isEmpty())
            return -1;

        // no enabled brand with products: pick a random one.
        Optional<SkinCareBrand> fallbackBrand = pickRandomBrand(availableBrands);
        return fallbackBrand.isPresent() ? brands.indexOf(fallbackBrand.get()) : -1;
    }

    private void setRecordAge(SkinCareDaily.SkinRecord record) {
        Date now = record != null ? record.date : new Date();
        int age = AccountManager.getUserAge(now);
        String.valueOf(age <= 0 ? 0 : age);
    }

    /**
     * Null or empty photo URLs show the default mugshot. Otherwise the avatar is circle-cropped,
     * keeps the current image as placeholder while loading, and falls back to the mugshot on
     * error.
     */
    private void loadAvatar(SkinCareDaily.SkinRecord record) {
        if (currentSkinRecord == null || currentSkinRecord.originalUrl == null
                || currentSkinRecord.originalUrl.toString().isEmpty()) {
            Glide.with(this).load(Integer.valueOf(R.drawable.bc_avatar_mugshot)).into(avatarView);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            Glide.with(this).load(record.avatarUrl).apply((new com.bumptech.glide.request.RequestOptions()).placeholder(avatarView.getDrawable()).error(R.drawable.bc_avatar_mugshot).circleCrop()).into(avatarView);
        }

        avatarView.setOnClickListener(avatarClickListener);
        if (TestConfigHelper.getInstance().isDebugMode())
            avatarView.setOnLongClickListener(avatarLongClickListener);
    }

    /**
     * Both maps are filled relative to today. For periods longer than 1D whose first skin and acne
     * dates fall on different days, a null entry is added at the other map's first date so both
     * charts start on the same day. The sign of dayDiff decides which map gets it.
     */
    private void loadPeriodRecords(SkinCareDaily.Period period) {
        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords = SkinCareDaily.fillPeriod(today, skinRecordsAll, period, true);
        TreeMap<Date, AcneDaily.AcneRecord> acneRecords = AcneDaily.fillPeriod(today, acneRecordsAll, period, true);

        skinRecordsForPeriod = new TreeMap<>();
        acneRecordsForPeriod = new TreeMap<>();

        // Insert a placeholder entry when acne and skin records do not start on the same day.
        if (period != SkinCareDaily.Period.TITLE_1D) {
            if (skinRecords != null && !skinRecords.isEmpty() && acneRecords != null && !acneRecords.isEmpty()) {
                if (!DateUtils.isSameDay(skinRecords.firstKey(), acneRecords.firstKey())) {
                    if (DateUtils.dayDiff(skinRecords.firstKey(), acneRecords.firstKey()) > 0) {
                        acneRecordsForPeriod.put(skinRecords.firstKey(), null);
                    } else {
                        skinRecordsForPeriod.put(acneRecords.firstKey(), null);
                    }
                }
            }
        }

        // The placeholder is added first, and putAll cannot overwrite it because the two first
        // dates are on different days.
        if (skinRecords != null)
            skinRecordsForPeriod.putAll(skinRecords);

        if (acneRecords != null)
            acneRecordsForPeriod.putAll(acneRecords);
    }

    /**
     * Null arguments do nothing. An empty period clears the shown record, draws the placeholder
     * axis and shows the no-data text.
     */
    private void showSkinChart(SkinCareDaily.Period period, SkinCareDaily.Score score) {
        if (period == null || score == null)
            return;

        loadPeriodRecords(period);

        SkinCareDaily.prepareRecords(skinRecordsForPeriod);
        if (skinRecordsForPeriod == null || skinRecordsForPeriod.isEmpty()) {
            showSkinRecord(null, (Date)null);
            showSkinChartData(emptySkinRecords, period, score);
            setSkinNoDataVisible(true);
        } else {
            showSkinChartData(skinRecordsForPeriod, period, score);
            skinChartContainer.setVisibility(View.VISIBLE);
            setSkinNoDataVisible(false);
        }
    }

    /**
     * The server delete runs only when the record has a uid. The local copy is flagged deleted and
     * its thumbnails are emptied in any case.
     */
    private void markAcneDeleted(AcneDaily.AcneRecord record) {
        if (!TextUtils.isEmpty(record.uid))
            AcneDaily.deleteRecord(record.uid);

        record.isDeleted = true;
        record.frontFaceThumbnail = "";
        record.leftFaceThumbnail = "";
        record.rightFaceThumbnail = "";
    }

    /**
     * reload=false does nothing. A null record updates the acne ring using the current skin
     * record's date, or now, so today shows the camera. Otherwise the record becomes current,
     * records in the deleted set are marked deleted, and the three thumbnails and count lines are
     * filled.
     */
    private void showAcneRecord(AcneDaily.AcneRecord record, boolean reload) {
        if (!reload) {
            return;
        }
        if (record == null) {
            SkinCareDaily.SkinRecord recorSkin = currentSkinRecord;
            updateAcneScore((AcneDaily.AcneRecord) null, recorSkin != null ? recorSkin.date : new Date());
            return;
        }

        currentAcneRecord = record;
        updateAcneScore(currentAcneRecord, currentAcneRecord.date);

        if (AcneDaily.getDeletedRecords().keySet().contains(record.date))
            markAcneDeleted(record);

        final ImageView frontFace = (ImageView) acnePanel.findViewById(R.id.frontFaceImage);
        if (record.frontFaceThumbnail != null)
            Glide.with(this).load(record.frontFaceThumbnail).into(frontFace);

        final ImageView leftFace = (ImageView) acnePanel.findViewById(R.id.leftFaceImage);
        if (record.leftFaceThumbnail != null)
            Glide.with(this).load(record.leftFaceThumbnail).into(leftFace);

        final ImageView rightFace = (ImageView) acnePanel.findViewById(R.id.rightFaceImage);
        if (record.rightFaceThumbnail != null)
            Glide.with(this).load(record.rightFaceThumbnail).into(rightFace);

        final TextView frontFaceInfo = (TextView) acnePanel.findViewById(R.id.frontFaceInfo);
        final TextView leftFaceInfo = (TextView) acnePanel.findViewById(R.id.leftFaceInfo);
        final TextView rightFaceInfo = (TextView) acnePanel.findViewById(R.id.rightFaceInfo);
      // Formats pimple, blackhead and pigmented-mark counts into the acne_detail_info HTML string
      // for each face.
      frontFaceInfo.setText(Html.fromHtml(
        String.format(
          getString(R.string.acne_detail_info),
          record.frontFacePimple,
          record.frontFaceBlackhead,
          record.frontFacePigmentedMark
        )
      ));
      leftFaceInfo.setText(Html.fromHtml(
        String.format(
          getString(R.string.acne_detail_info),
          record.leftFacePimple,
          record.leftFaceBlackhead,
          record.leftFacePigmentedMark
        )
      ));
      rightFaceInfo.setText(Html.fromHtml(
        String.format(
          getString(R.string.acne_detail_info),
          record.rightFacePimple,
          record.rightFaceBlackhead,
          record.rightFacePigmentedMark
        )
      ));
    }

    /**
     * Only stores the records. Drawing happens in showAcneSeries. In acne mode it also selects the
     * period and the acne ring, with an auto-scroll pending.
     */
    private void showAcneChart(TreeMap<Date, AcneDaily.AcneRecord> acneRecords, SkinCareDaily.Period period) {
        this.acneRecordsAll = acneRecords;
        if (diaryInitAcne) {
            scrollPending = true;
            onPeriodTabChanged(periodTextViews[period.ordinal()]);
            onScoreTabClicked(scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView());
        }
      }

    /**
     * Re-slices the period, then draws either the placeholder or the real data. The record shown
     * is the newest from the full set in acne mode, with no skin record, or on 1D; otherwise it is
     * the acne record from the same day as the current skin record, and that may be null.
     */
    private void showAcneSeries(SkinCareDaily.Period period, boolean makeup) {
        loadPeriodRecords(period);
        // Use the placeholder map to build the chart when there is no acne record.
        if (acneRecordsForPeriod == null || acneRecordsForPeriod.isEmpty()) {
            buildAcneChart(emptyAcneRecords, period);
            setAcneNoDataVisible(true);
            showAcneRecord((AcneDaily.AcneRecord) null, true);
        } else {
            buildAcneChart(acneRecordsForPeriod, period);
            setAcneNoDataVisible(false);

            if (diaryInitAcne || currentSkinRecord == null || currentPeriod == SkinCareDaily.Period.TITLE_1D) {
                showAcneRecord(((AcneDaily.AcneRecord)acneRecordsAll.lastEntry().getValue()), makeup);
            } else {
                AcneDaily.AcneRecord record = findAcneRecordByDate(currentSkinRecord.date);
                showAcneRecord(record, makeup);
            }
        }
    }

    private void setSkinNoDataVisible(boolean visible) {
        if (skinNoDataText == null) return;

        skinNoDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    private void setAcneNoDataVisible(boolean visible) {
        if (acneNoDataText == null) return;

        acneNoDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reloads the cart after a checkout, sends the preview or diary page event depending on
     * whether the detail dialog is open, clears session impressions, and re-checks the account,
     * which re-requests records when signed in.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupRegisterPanel();
        StatusManager.getInstance().setLastActivity("skinCareDailyActivity");

        if (cartRefreshPending.get()) {
            cartRefreshPending.set(false);
            loadCartCount();
        }

        Globals.getInstance().setPausedActivityName(null);

        if (skinDetailDialog != null && skinDetailDialog.isShowing()) {
            YMKSkinCarePageEvent.create("show").setPage("diary_preview").send();
        } else {
          YMKSkinDiary.start("show")
            .setAcneRingShow(scoreHolders[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
            .setTookAcnePhotos(diaryInitAcne).send();
        }

        clearSessionData();

        checkAccount();
    }

    /**
     * If acne was available at start but is now off while in acne mode, an alert sends the user to
     * skin analysis and closes this screen. Otherwise the brand state is dropped and the key
     * cleared, so setupScreen builds a new brand center and reinflates the whole screen.
     */
    private void resetBrandCenter() {
        if (acneWasEnabled && !AcneDaily.isEnabled() && diaryInitAcne) {
            // acne is no longer supported for this account: show a warning prompt

            new AlertDialog.Builder(SkinCareDailyActivity.this)
                    .withoutTitle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            // close this activity
                            Intent skinAnalysisIntent =
                                    new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                            startActivity(skinAnalysisIntent);
                            finish();
                        }
                    })
                    .setMessage(R.string.account_not_support_acne)
                    .show();
        } else {
            selectedBrand = SkinCareBrand.NULL_BRAND;
            brandCenter = null;
            getIntent().putExtra("BRAND_CENTER_KEY", "");

            setupScreen();
        }
    }
    /**
     * When signed out, the register panel is visible and consumes every touch, blocking the diary
     * underneath. Returns the sign-in state.
     */
    private boolean setupRegisterPanel() {
        boolean loggedIn = AccountManager.getAccountInfo() != null;

        if (!loggedIn) {
            ClFlurryTracker.source = "my_skin_diary";
        }

        View registerPanel = findViewById(R.id.register_panel);
        registerPanel.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        registerPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        registerPanel.findViewById(R.id.promote_back_button).setOnClickListener(backClickListener);

        PromoteRegisterView promoteRegisterView = (PromoteRegisterView)registerPanel.findViewById(R.id.bc_promote_register_view);
        promoteRegisterView.init(SkinCareDailyActivity.this, null, null);

        return loggedIn;
    }
    /**
     * Looks up the account on an io thread and handles it on the main thread. RxJava 2 does not
     * accept a null result from a Callable, so with no account the error consumer runs and only
     * logs.
     */
    private void checkAccount() {
        Single.fromCallable((Callable<UserInfo>) AccountManager::getAccountInfo)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((io.reactivex.functions.Consumer<UserInfo>) userInfo -> onAccountChecked(userInfo),
                (io.reactivex.functions.Consumer<Throwable>) throwable -> onAccountError(throwable));
    }

    private void onAccountChecked(UserInfo userInfo) throws Exception {
        Log.debug("SkinCareDailyActivity", "check account userInfo: " + userInfo);
        if (userInfo != null)
            onAccountLoggedIn();
    }

    private static void onAccountError(Throwable throwable) throws Exception {
      Log.error("SkinCareDailyActivity", "check account error: ", throwable);
    }

    /**
     * The exit event is skipped while the detail dialog is open because the avatar tap already
     * logged it. Brand counts are flushed, and routine impressions reset for the next visit.
     */
    @Override
    protected void onPause() {
        Globals.getInstance().setPausedActivityName("skinCareDailyActivity");

        if (skinDetailDialog == null || !skinDetailDialog.isShowing()) {
            logPageExit();
        }

        super.onPause();
        logBrandListShown();
        logBrandListClicked();

        viewedRoutineIds.clear();
    }

    private void logPageExit() {
        YMKSkinDiary.start(null)
            .setViewPast(cartContainer.getVisibility() == View.VISIBLE)
            .setShopCartShow(recordChanged)
            .send();
        }

    /**
     * Listeners, the receiver and the account listener are removed so this destroyed activity
     * receives no more callbacks.
     */
    @Override
    protected void onDestroy() {
        AcneDaily.release();
        SkinCareDaily.removeListener(SkinCareDailyActivity.this);
        AcneDaily.removeListener(SkinCareDailyActivity.this);
        Globals.getInstance().unregisterReceiver(connectivityReceiver);
        AccountManager.removeListener(accountListener);
        super.onDestroy();
    }

    /**
     * A tracked, uncancelled back key with an empty fragment back stack goes through the diary's
     * own back handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getSupportFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            onBackPressedAction();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * When a back-target class is in the intent, that activity is started and this one is closed.
     * Coming from the makeup camera adds CameraActivity as the next back target, and camera facing
     * is passed along. Without a target the base handler runs. Always returns true.
     */
    public boolean navigateBack() {
        String key = getResources().getString(R.string.BACK_TARGET_CLASS);
        Class targetClass = (Class<?>) getIntent().getSerializableExtra(key);
        boolean fromMakeup = getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false);

        if (targetClass != null) {
            final Intent intent = new Intent(getApplicationContext(), targetClass);
            if (fromMakeup) {
                intent.putExtra(key, CameraActivity.class);
            }
            intent.putExtra("CAMERA_FACING_BACK", getIntent().getBooleanExtra("CAMERA_FACING_BACK", false));
            startActivity(intent);
            finish();
            return true;
        }
        super.handleBackPressed();
        return true;
    }

    public boolean onBackPressedAction() {
        YMKSkinDiary.start("back").send();
        return navigateBack();
    }

    /**
     * Picks the value a chart plots for a score tab. A null record, or the ACNE score, gives 0.
     */
    private static int scoreOf(SkinCareDaily.SkinRecord r, SkinCareDaily.Score score) {
        if (r != null) {
            switch (score) {
                case SPOT:
                    return r.spot;
                case WRINKLE:
                    return r.wrinkle;
                case TEXTURE:
                    return r.texture;
                case DARK_CIRCLE:
                    return r.darkCircle;
                case ALL:
                    return r.totalScore;
            }
        }

        return 0;
    }

    /**
     * -1 marks "no grade", and buildAcneChart leaves such entries without a point.
     */
    private static int gradeOf(AcneDaily.AcneRecord r) {
        return r != null ? r.geaGrade : -1;
    }

    /**
     * Placeholder dates (epoch or Long.MAX_VALUE) get a single space. 1D labels show the time;
     * longer periods use MM/dd in US locale, for example "03/07".
     */
    private String formatLabel(Date date, SkinCareDaily.Period period) {
        if (date.getTime() == 0 || date.getTime() == Long.MAX_VALUE)
            return " ";

        if (SkinCareDaily.Period.TITLE_1D == period) {
            return DateUtils.formatTime(date);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd", Locale.US);
            return format.format(date);
        }
    }

    /**
     * 1W labels every point. 1D labels all points up to 7, otherwise only the second and
     * second-to-last. Longer periods label the first and last day and every days/6-th index; for a
     * 30-day period that is 0, 5, 10, 15, 20, 25 and 29.
     */
    private boolean shouldShowLabel(SkinCareDaily.Period period, int index, int total) {
        if (period == SkinCareDaily.Period.TITLE_1W ) {
            return true;
        } else if ( period == SkinCareDaily.Period.TITLE_1D) {
            if (total <= 7) {
                return true;
            } else if (index == 1 || index == total - 2){
                return true;
            }
        } else if (index == 0 || index == period.getDays() - 1) {
            return true;
        } else if (index % (period.getDays() / 6) == 0) {
            return  true;
        }

        return false;
    }

    /**
     * One x slot per entry, including placeholders, but points only for real records, so point
     * x-values are positions in the map. The x range runs to the period's last day even with fewer
     * entries, and the y axis is labelled 20, 40, 60 and 80.
     */
    private void showSkinChartData(Map<Date, SkinCareDaily.SkinRecord> records, SkinCareDaily.Period period, SkinCareDaily.Score score) {
        if (records == null || score == null)
            return;

        chartScore = score;

        List<AxisValue> xLabels = new ArrayList<>();
        List<AxisValue> yLabels = new ArrayList<>();
        List<PointValue> lineValues = new ArrayList<>();

        int total = records.size();
        int maxValue = 0;
        int index = 0;
        int minValue = 100;
        for (Map.Entry<Date, SkinCareDaily.SkinRecord> entry : records.entrySet()) {
            if (shouldShowLabel(period, index, total)) {
        xLabels.add(
          new AxisValue(index)
            .setLabel(formatLabel(entry.getKey(), period))
        );
            } else {
        xLabels.add(
          new AxisValue(index).setLabel("")
        );
            }

            if (entry.getValue() != null) {
        int scoreValue = scoreOf(entry.getValue(), score);
        lineValues.add(
                        new PointValue(index, scoreValue)
                    );
              if (scoreValue < minValue) minValue = scoreValue;
              if (scoreValue > maxValue) maxValue = scoreValue;
            }

            ++index;
        }

        int bound = period == SkinCareDaily.Period.TITLE_1D ? xLabels.size() - 1 : period.getDays() - 1;
        final int interval = 20;
        for (int i = interval; i < 100; i += interval) {
      yLabels.add(
        new AxisValue(i).setLabel("" + i)
      );
        }

        Line line = new Line(lineValues);
        line.setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setAreaColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]));
        line.setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setAreaTransparency(30);
        // Value labels are drawn on points only when the axis has fewer than 30 slots.
        line.setHasLabels(bound + 0 < 30);
        line.setPointRadius(4);
        line.setStrokeWidth(2);

        skinChartData = new LineChartData(Collections.singletonList(line));
        skinChartData.setAxisXBottom(
          new Axis(xLabels)
            .setTextSize(9)
            .setMaxLabelChars(0)
            .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
            .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color))
        );
        skinChartData.setAxisYLeft(
          new Axis(yLabels)
            .setTextSize(9)
            .setMaxLabelChars(0)
            .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
            .setLineColor(ContextCompat.getColor(this, R.color.transparent))
        );

        skinLineChart.setChartRenderer(skinLineChart.getChartRenderer());
    skinLineChart.setChartPadding(20, 0, 20, 0);
        skinLineChart.setLineChartData(skinChartData);

        // The last point is preselected and its axis slot highlighted, except in acne mode on
        // periods longer than 1D, where the acne chart owns selection.
        if (!diaryInitAcne || currentPeriod == SkinCareDaily.Period.TITLE_1D) {
            skinLineChart.setValueSelectionEnabled(true);
            skinLineChart.getAxesRenderer().setHighlightIndex(records.size() - 1);

            skinLineChart.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, lineValues.size() - 1, SelectedValue.SelectedValueType.LINE));
        }

        skinLineChart.setZoomEnabled(false);
        skinLineChart.setScrollEnabled(false);

        setChartViewport(0, bound, -1f, -1f, skinLineChart);
    }

    /**
     * Grades are mapped through chartTopValue, so lower grades plot higher, and the y axis reads 0
     * to 4+ at 90, 70, 50, 30 and 10. Slot and point rules match showSkinChartData.
     */
    private void buildAcneChart(Map<Date, AcneDaily.AcneRecord> records, SkinCareDaily.Period period) {
        if (records == null)
            return;

        List<AxisValue> xLabels = new ArrayList<>();
        List<AxisValue> yLabels = new ArrayList<>();
        List<PointValue> lineValues = new ArrayList<>();

        int total = records.size();
        int index = 0;
        for (Map.Entry<Date, AcneDaily.AcneRecord> entry : records.entrySet()) {

            if (shouldShowLabel(period, index, total)) {
        xLabels.add(
          new AxisValue(index)
            .setLabel(formatLabel(entry.getKey(), period))
        );
            } else {
        xLabels.add(
          new AxisValue(index).setLabel("")
        );
            }

            if (entry.getValue() != null) {
        int value = gradeOf(entry.getValue());
        if (value > -1) {
          int pointValue = chartTopValue(value);
                    lineValues.add(
                        new PointValue(index, pointValue)
                    );
                }
            }

            ++index;
        }

        int bound = period == SkinCareDaily.Period.TITLE_1D ? xLabels.size() - 1 : period.getDays() - 1;
        for (int i = 0; i <= 4; ++i) {
      yLabels.add(
        new AxisValue(
          chartTopValue(i)
        ).setLabel(i + (i == 4 ? "+" : ""))
      );
        }

        Line line = new Line(lineValues);
        line.setColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setAreaColor(ContextCompat.getColor(this, R.color.skin_care_acne_light_color));
        line.setPointColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setAreaTransparency(30);
        line.setHasLabels(bound + 0 < 30);
        line.setPointRadius(4);
        line.setStrokeWidth(2);

        acneChartData = new LineChartData(Collections.singletonList(line));
        acneChartData.setAxisXBottom(
          new Axis(xLabels)
            .setTextSize(9)
            .setMaxLabelChars(0)
            .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
            .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color))
        );
        acneChartData.setAxisYLeft(
          new Axis(yLabels)
            .setTextSize(9)
            .setMaxLabelChars(0)
            .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
            .setLineColor(ContextCompat.getColor(this, R.color.transparent))
        );

        acneLineChart.setChartRenderer(acneLineChart.getChartRenderer());
    acneLineChart.setChartPadding(20, 0, 20, 0);
        acneLineChart.setLineChartData(acneChartData);

        // In acne mode or on 1D the newest point is selected. Otherwise the acne point for the
        // current skin record's day is selected, if one exists.
        if (diaryInitAcne || currentPeriod == SkinCareDaily.Period.TITLE_1D) {
            acneLineChart.setValueSelectionEnabled(true);
            acneLineChart.getAxesRenderer().setHighlightIndex(records.size() - 1);
            acneLineChart.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, lineValues.size() - 1, SelectedValue.SelectedValueType.LINE));
        } else if (currentSkinRecord != null) {
            AcneDaily.AcneRecord record = findAcneRecordByDate(currentSkinRecord.date);
            int recordIndex = indexOfAcneRecord(record);

            if (recordIndex > -1)
                acneLineChart.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, recordIndex, SelectedValue.SelectedValueType.LINE));
        }

        acneLineChart.setZoomEnabled(false);
        acneLineChart.setScrollEnabled(false);

        setChartViewport(0, bound, -1f, -1f, acneLineChart);
    }

    /**
     * All callers pass -1 for top and bottom, which gives the full 0–100 range. With real values,
     * top becomes the midpoint of top and 100 and bottom is scaled by 0.9; for example top 60 and
     * bottom 40 give 80 and 36.
     */
    private void setChartViewport(float left, float right, float top, float bottom, LineChartView chartView) {
        Viewport maxViewport = new Viewport(0, 100, right, 0);
        Viewport currentViewport;
        if (top > -1f && bottom > -1f)
            currentViewport = new Viewport(left, (top + 100) / 2f, right, bottom * 0.9f);
        else
            currentViewport = new Viewport(left, 100, right, 0);

        chartView.setMaximumViewport(maxViewport);
        chartView.setCurrentViewport(currentViewport);
    }

    /**
     * A point's x is its position in skinRecordsForPeriod. The record is shown, checked for a
     * newer one (only until recordChanged is true), and on periods longer than 1D the same day's
     * acne record is shown and selected on the acne chart.
     */
    private class SkinChartClickListener implements LineChartOnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue angleValue) {
            int index = (int) angleValue.getX();
            if (index >= 0 && skinRecordsForPeriod != null && index < skinRecordsForPeriod.size()) {
                SkinCareDaily.SkinRecord selectedRecord = (SkinCareDaily.SkinRecord) skinRecordsForPeriod.values().toArray()[index];

                showSkinRecord(selectedRecord, (Date)null);
                if (currentSkinRecord != null && !recordChanged)
                    checkRecordChanged(currentSkinRecord);

                if (currentPeriod != SkinCareDaily.Period.TITLE_1D && selectedRecord != null) {
                    final AcneDaily.AcneRecord record = findAcneRecordByDate(selectedRecord.date);
                    showAcneRecord(record, true);
                    // indexOfAcneRecord counts only non-null entries, which matches the acne
                    // chart's point list. It gives -1 when there is no acne record that day.
                    int selectedIndex = indexOfAcneRecord(record);
                    if (acneLineChart != null && acneChartData != null)
                        acneLineChart.setSelectValue(new SelectedValue(acneChartData.getLines().size() - 1, selectedIndex, SelectedValue.SelectedValueType.LINE));
                }
            }
        }

        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * Mirror of the skin listener. The acne record's date goes to showSkinRecord, so today without
     * a skin record shows the camera rings.
     */
    private class AcneChartClickListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue angleValue) {
            int index = (int) angleValue.getX();
            if (index >= 0 && acneRecordsForPeriod != null && index < acneRecordsForPeriod.size()) {
                AcneDaily.AcneRecord selectedRecord = (AcneDaily.AcneRecord) acneRecordsForPeriod.values().toArray()[index];
                showAcneRecord(selectedRecord, true);
                if (currentPeriod != SkinCareDaily.Period.TITLE_1D && selectedRecord != null) {
                    SkinCareDaily.SkinRecord record = findSkinRecordByDate(selectedRecord.date);
                    showSkinRecord(record, selectedRecord.date);
                    int selectedIndex = indexOfSkinRecord(record);
                    if (skinLineChart != null && skinChartData != null)
                        skinLineChart.setSelectValue(new SelectedValue(skinChartData.getLines().size() - 1, selectedIndex, SelectedValue.SelectedValueType.LINE));
                }
            }
        }

        @Override
        public void onValueDeselected() {

        }
    }

    // Maps an acne grade (capped at 4) to its position on the chart's 0-100 scale.
    private int chartTopValue(int value) {
        if (value > 4) {
            value = 4;
        }
        // For example, grade 0 gives 90, grade 3 gives 30, and grade 4 or higher gives 10, so
        // milder acne sits higher on the chart.
        return 10 + (4 - value) * 20;
    }

    /**
     * Carries the initial records, period and wholeLog flag from the computation thread to the
     * main-thread subscriber in loadRecords.
     */
    private static class PeriodData {
        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords;
        TreeMap<Date, AcneDaily.AcneRecord> acneRecords;
        SkinCareDaily.Period period;
        boolean wholeLog;

        PeriodData(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords, TreeMap<Date, AcneDaily.AcneRecord> acneRecords, SkinCareDaily.Period currentPeriod, boolean whole) {
            this.skinRecords = skinRecords;
            this.acneRecords = acneRecords;
            this.period = currentPeriod;
            this.wholeLog = whole;
        }
    }

    /**
     * Changes points in place instead of rebuilding the chart. index counts only non-null entries,
     * which matches the point order from showSkinChartData, so it needs skinChartData built from
     * the same period map. The line is then recoloured for the new score.
     */
    private void showSkinChartTab(SkinCareDaily.Score score) {
        if (skinRecordsForPeriod != null && !skinRecordsForPeriod.isEmpty()) {
            int index = 0;
            int minValue = 100;
            int maxValue = 0;
            for (Map.Entry<Date, SkinCareDaily.SkinRecord> entry : skinRecordsForPeriod.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }

                PointValue point =
                    skinChartData.getLines().get(0).getValues().get(index);

                    int scoreValue = scoreOf(entry.getValue(), score);
                point.set(point.getX(), scoreValue);

                if (scoreValue < minValue) minValue = scoreValue;
                if (scoreValue > maxValue) maxValue = scoreValue;

                    ++index;
                }
                setChartViewport(skinLineChart.getCurrentViewport().left,
                skinLineChart.getCurrentViewport().right,
                        -1f,-1f, skinLineChart);
            }

            if (skinChartData != null && skinChartData.getLines().get(0) != null) {
                skinChartData.getLines().get(0)
                .setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]))
                .setAreaColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]))
                .setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));

        }

        if (skinLineChart != null)
            skinLineChart.refreshChart();
    }

    /**
     * Sets every point on the skin chart to a random value from 0 up to 80.
     */
    private void jitterChartValues() {
        for (Line item :  skinChartData.getLines()) {
            for (PointValue point: item.getValues())
                point.set(point.getX(), (float)(Math.random() * 80));
        }
    }

    /**
     * A 1D update marks today as loaded. An update is drawn only when it matches the view: 1D
     * while showing today, or longer periods otherwise. The red dot shows when no skin record
     * exists for today.
     */
    @Override
    public void onSkinDailyUpdated(SkinCareDaily.Period limit, TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords) {
        if (SkinCareDaily.Period.TITLE_1D == limit)
            dailyLoaded = true;

        if (SkinCareDaily.Period.TITLE_1D == limit && showingToday || SkinCareDaily.Period.TITLE_1D != limit && !showingToday) {
            SkinCareDaily.SkinRecord previousRecord = currentSkinRecord;
            showSkinRecords(currentPeriod, skinRecords);
        }

        setVisibilityForDates(skinRedDot, skinRecords.keySet());

    }

    /**
     * Same gating as the skin callback. The records are stored with the update's period, while the
     * series is drawn for currentPeriod.
     */
    @Override
    public void onAcneDailyUpdated(SkinCareDaily.Period limit, TreeMap<Date, AcneDaily.AcneRecord> acneRecords) {
        if (SkinCareDaily.Period.TITLE_1D == limit && showingToday || SkinCareDaily.Period.TITLE_1D != limit && !showingToday) {
            showAcneChart(acneRecords, limit);
            showAcneSeries(currentPeriod, true);
        }

        setVisibilityForDates(acneRedDot, acneRecords.keySet());
    }

    /**
     * Shows the dot unless some date falls on today. An empty set therefore shows it.
     */
    private void setVisibilityForDates(View dotView, Set<Date> dates) {
        Date today = new Date();
        boolean showToday = true;

        for (Date date : dates) {
            if (DateUtils.isSameDay(today, date)) {
                showToday = false;
                break;
            }
        }

        dotView.setVisibility(showToday ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Matches by calendar day and skips placeholders. Returns the first match, or null.
     */
    private SkinCareDaily.SkinRecord findSkinRecordByDate(Date date) {
        if (skinRecordsForPeriod == null)
            return null;

        for (SkinCareDaily.SkinRecord record : skinRecordsForPeriod.values()) {
            if (record != null && DateUtils.isSameDay(date, record.date))
                return record;
        }

        return null;
    }

    /**
     * Matches the exact date and counts only non-null entries, giving the position in the chart's
     * point list. Returns -1 for null or no match.
     */
    private int indexOfSkinRecord(SkinCareDaily.SkinRecord record) {
        if (record == null)
            return -1;

        int index = 0;
        for (SkinCareDaily.SkinRecord entry : skinRecordsForPeriod.values()) {
            if (entry == null)
                continue;

            if (entry.date.equals(record.date))
                return index;

            ++index;
        }

        return -1;
    }

    /**
     * Same-day lookup in the current acne period map. Null when the map is not built or no record
     * matches.
     */
    private AcneDaily.AcneRecord findAcneRecordByDate(Date date) {
        if (acneRecordsForPeriod == null)
            return null;

        for (AcneDaily.AcneRecord record : acneRecordsForPeriod.values()) {
            if (record != null && DateUtils.isSameDay(date, record.date))
                return record;
        }

        return null;
    }

    /**
     * Acne counterpart of indexOfSkinRecord, with the same counting over non-null entries.
     */
    private int indexOfAcneRecord(AcneDaily.AcneRecord record) {
        if (record == null)
            return -1;

        int index = 0;
        for (AcneDaily.AcneRecord entry : acneRecordsForPeriod.values()) {
            if (entry == null)
                continue;

            if (entry.date.equals(record.date))
                return index;

            ++index;
        }

        return -1;
    }

    /**
     * In the background, compares the time of the last entry of the filled 3-month map with the
     * given record's time. Any exception, for example from an empty map, counts as unchanged. The
     * flag is only ever set to true here.
     */
    private void checkRecordChanged(SkinCareDaily.SkinRecord record) {
        new PromisedTask<Void, Void, Boolean>() {
          @Override
          protected Boolean run(Void aVoid) throws TaskError {
              TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords = SkinCareDaily.queryRecords(SkinCareDaily.Period.TITLE_1W);
              TreeMap<Date, SkinCareDaily.SkinRecord> wholeLogRecords = SkinCareDaily.fillPeriod(new Date(), skinRecords, SkinCareDaily.Period.TITLE_3M, false);
              try {
                 SkinCareDaily.SkinRecord mostRecentUpdate = wholeLogRecords.lastEntry().getValue();
                 return mostRecentUpdate.time.getTime() != record.time.getTime();
              } catch (Exception e) {
                  return false;
              }
          }
        }.execute(null)
        .done(new PromisedTask.Callback<Boolean>() {
            @Override
            protected void onDone(Boolean changed) {
                if (changed)
                    recordChanged = true;
            }
        });
    }

    /**
     * No cart id means a badge of 0 and a hidden cart. Cookies from the checkout URL are read once
     * and then cleared. A reply without a cart id hides the cart; a failure is only logged.
     */
    private void loadCartCount() {
        cartId = cartWidget.getCartId();
        if (null == cartId) {
            updateCartBadge(0);
            return;
        }

        ActivityUtils.PermissionResult permission = PermissionChecker.forActivity(this);
        String cookies = null;

        if (!TextUtils.isEmpty(pendingCartUrl)) {
            CookieManager cm = CookieManager.getInstance();
            cookies = cm.getCookie(pendingCartUrl);
            pendingCartUrl = null;
        }

        FutureUtils.addCallback(
          NetworkStore.INSTANCE.queryShoppingCart(cartId, cookies),
            PermissionChecker.wrap(permission, new FutureCallback<QueryShoppingCartResponse>() {
                @Override
                public void onSuccess(QueryShoppingCartResponse response) {
                    if (response != null && null != response.cartId) {
                        cartId = Long.valueOf(response.cartId);
                        updateCartBadge(response.totalQuantity);
                        cartWidget.updateCart(response.cartId, response.totalQuantity);
                    } else {
                        cartContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.debug("SkinCareDailyActivity", "", throwable);
                }
            })
        );
    }

    /**
     * For example, 0 hides the cart and 150 shows "99+".
     */
    private void updateCartBadge(int count) {
        cartContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        cartCountText.setText(count < 100 ? String.valueOf(count) : "99+");
    }

    /**
     * Resets per-visit analytics deduplication for parameters, brand icons and products.
     */
    private void clearSessionData() {
        if (!CollectionUtils.isEmpty(sessionParams)) {
            sessionParams.clear();
        }

        viewedBrandIcons.clear();
        viewedProductIds.clear();
    }

    /**
     * Switches to the overall ring by simulating a tap. If that ring is already selected, the
     * listener returns at once.
     */
    public void selectBrand(SkinCareBrand brand) {
        applyBrand(brand);
        if (selectedBrand != SkinCareBrand.NULL_BRAND) {
            scoreClickListener.onClick(scoreHolders[SkinCareDaily.Score.ALL.ordinal()].getView());
        }
    }

    /**
     * Loads the brand image, logs its impression once, and shows the dropdown indicator only with
     * more than one brand. The border colour follows the score tab; ACNE has no case and keeps its
     * border.
     */
    public void applyBrand(SkinCareBrand brand) {
        selectedBrand = brand;
        Glide.with(this)
            .load(Uri.parse(selectedBrand.getImageUrl()))
            .into(brandIcon);
        productsOfBrandId(selectedBrand.getId());
        brandIndicator.setVisibility(brands.size() > 1 ? View.VISIBLE : View.GONE);
        switch (selectedScore) {
            case SPOT:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                break;
            case WRINKLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                break;
            case TEXTURE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                break;
            case DARK_CIRCLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                break;
            case ALL:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                break;
        }
    }

    /**
     * Skipped while the brand listing dialog is open. Each brand icon is logged once per session.
     */
    private void productsOfBrandId(String brandId) {
        if (brandListingDialog != null && brandListingDialog.isShowing()) return;

        if (viewedBrandIcons.contains(brandId)) return;
        viewedBrandIcons.add(brandId);

        YMKSkinDiary.start("brand_icon_show")
                .setBrand(brandId)
                .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                .send();
    }

    /**
     * Empty skin-tab products fall back to a random brand. When still empty, the panel is hidden,
     * but the adapter is built anyway. Snapping is attached only in the expanded menu.
     */
    private void buildProductMenu(List<Product> products, boolean showBrandIcon) {
        if (CollectionUtils.isEmpty((Collection<?>) products) && selectedScore != SkinCareDaily.Score.ACNE)
            products = fallbackProducts(products);

        if (CollectionUtils.isEmpty((Collection<?>) products))
            productPanel.setVisibility(View.GONE);

        productMenuAdapter = new ProductMenuAdapter(
            this, products, showBrandIcon, selectedScore, productMenuListener, productMenuCallbacks
        );

        productGridView.setLayoutManager(
            new LinearLayoutManager(SkinCareDailyActivity.this, LinearLayoutManager.HORIZONTAL, false)
        );

        productGridView.setAdapter(productMenuAdapter);
        productGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                logProductsShown();
                logRoutineShown();
            }
        });

        if (showBrandIcon)
            scrollTracker.attachToRecyclerView(productGridView);
        else
            scrollTracker.attachToRecyclerView((RecyclerView) null);
    }

    /**
     * Requires a product URL even for the store branch. Skin products open the web shop, where
     * shoppable items hide the top bar and flag a cart refresh. Acne products open the store URL.
     */
    private void openProductLink(final Product product) {
        if (!TextUtils.isEmpty(product.getProductUrl())) {
            if (selectedScore != SkinCareDaily.Score.ACNE) {
                YMKSkinDiary.start("more_info")
                        .setProductId(product.getId())
                        .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                        .send();
                Intent productIntent = new Intent(SkinCareDailyActivity.this, PfWebShopActivity.class);
                productIntent.putExtra("RedirectUrl", product.getProductUrl());
                if (!product.isShoppable()) {
                    String title = Globals.getInstance().getString(R.string.app_name);
                    productIntent.putExtra("Title", title);
                } else {
                    cartRefreshPending.set(true);
                    productIntent.putExtra("HideTopBar", true);
                }
                startActivity(productIntent);
            } else {
                YMKSkinDiary.start("find_store")
                        .setProductId(product.getId())
                        .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                        .send();
                Intent productIntent = new Intent(SkinCareDailyActivity.this, WebViewerExActivity.class);
                productIntent.putExtra("RedirectUrl", product.getStoreUrl());
                startActivity(productIntent);
            }
        }
    }

    /**
     * Collapsed state: clears the shift, hides the back arrow and rebuilds the strip without brand
     * icons.
     */
    private void hideBrandMenu() {
        bottomLeftContainer.setTranslationX(0);
        backMenu.setVisibility(View.INVISIBLE);
        buildProductMenu(currentProducts(), false);
    }
    /**
     * Expanded state: shifts the bottom-left container by the f_40dp dimension and rebuilds the
     * strip with brand icons and snapping.
     */
    private void showBrandMenu() {
        final float indicatorShift = ResourceUtils.getDimensionPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(indicatorShift);
        buildProductMenu(currentProducts(), true);
    }
    /**
     * In the collapsed strip, a tap expands it, selects the product and scrolls to it. In the
     * expanded strip, non-shoppable or acne products open a web page; sold-out items only toast,
     * and others are added to the cart, which updates the badge and widget on success.
     */
    private void onProductMenuClicked(int position) {
        final boolean collapsed = !productMenuAdapter.isExpanded();
        if (collapsed) {
            YMKSkinDiary.start("product_detail_show").send();
            showBrandMenu();
            productMenuAdapter.selectPosition(position);
            RecyclerViewHelper.scrollToPosition(productGridView, position);
            Product product = ((ProductMenuAdapter.ProductViewHolder) productMenuAdapter.getSelectedViewHolder()).getProduct();
            new YMKSkinCareProductEvent(SkinCareFeatureName.fromScore(selectedScore), product.getId()).send();
        } else {
            productMenuAdapter.selectPosition(position);
            Product product = ((ProductMenuAdapter.ProductViewHolder) productMenuAdapter.getSelectedViewHolder()).getProduct();

            if (!product.isShoppable() || selectedScore == SkinCareDaily.Score.ACNE) {
                YMKSkinDiary.start("more_info")
                        .setProductId(product.getId())
                        .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                        .send();
                Intent productIntent = new Intent(SkinCareDailyActivity.this, WebViewerExActivity.class);
                productIntent.putExtra("RedirectUrl", product.getProductUrl());
                startActivity(productIntent);
            } else {
                if (product.isSoldOut()) {
                    Toaster.show(R.string.ycs_sold_out);
                } else {
                    final Product item = product;
                    Long currentCartId = cartWidget.getCartId();
                    FutureUtils.addCallback(
                            NetworkStore.INSTANCE.addProduct(product.getId(), currentCartId),
                            new FutureCallback<AddProductResponse>() {
                                @Override
                                public void onSuccess(AddProductResponse result) {
                                    if (result != null && null != result.cartId) {
                                        cartId = Long.valueOf(result.cartId);
                                        updateCartBadge(result.totalQuantity);
                                        cartWidget.updateCart(result.cartId, result.totalQuantity);
                                        Toaster.show(R.string.skin_add_to_cart);

                                        YMKSkinDiary.start("add_cart")
                                                .setProductId(item.getId())
                                                .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                                                .send();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    if (YMKNetworkAPI.isNetworkAvailable())
                                        Toaster.show(R.string.skin_add_to_cart_failed);
                                    else
                                        Toaster.show(R.string.network_not_available);
                                }
                            }
                    );
                }

            }
        }

    }

    /**
     * Acne tab only. Logs the routine of the first product once per visit.
     */
    private void logRoutineShown() {
        if (selectedScore != SkinCareDaily.Score.ACNE || productMenuAdapter.getViewHolder(0) == null)
            return;

        final Product routine = ((ProductMenuAdapter.ProductViewHolder) productMenuAdapter.getViewHolder(0)).getProduct();
        final String routineId = routine.getRoutineId();
        if (viewedRoutineIds.contains(routineId))
            return;

        YMKSkinDiary.start("product_routine_show")
                .setRoutineId(routineId)
                .setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                .send();
        viewedRoutineIds.add(routineId);
    }
    /**
     * Logs each product visible since the last reset once per session, adding the brand on skin
     * tabs. Nothing is logged while the brand dialog is open. The tracker is reset afterwards so
     * the next scroll reports fresh positions.
     */
    private void logProductsShown() {
        if (visibilityTracker == null) {
            return;
        }

        if (brandListingDialog != null && brandListingDialog.isShowing()) {
            return;
        }

        for (int i : visibilityTracker.getVisiblePositions()) {
            ProductMenuAdapter.ProductViewHolder holder = (ProductMenuAdapter.ProductViewHolder) productMenuAdapter.getViewHolder(i);
            if (holder == null) continue;
            Product product = holder.getProduct();

            final String productId = product.getId();
            if (viewedProductIds.contains(productId))
                continue;
            viewedProductIds.add(productId);

            YMKSkinDiary.SkinDiaryBuilder builder = YMKSkinDiary.start("product_show")
                    .setProductId(productId)
                    .setPage(YMKSkinDiary.Page.fromScore(selectedScore));
            if (selectedScore != SkinCareDaily.Score.ACNE)
                builder.setBrand(selectedBrand.getId());
            builder.send();
        }

        visibilityTracker.reset();
    }

    /**
     * Sends the brand list show counts, if any, and empties them for the next visit.
     */
    private void logBrandListShown() {
        if (!brandShowCounts.isEmpty())
            YMKSkinDiary.start("brand_list_show")
                    .setVendorCustomer(brandShowCounts)
                    .send();

        brandShowCounts.clear();
    }

    /**
     * Sends the brand list click counts, if any, and empties them.
     */
    private void logBrandListClicked() {
        if (!brandClickCounts.isEmpty())
            YMKSkinDiary.start("brand_list_click")
                    .setVendorCustomer(brandClickCounts)
                    .send();

        brandClickCounts.clear();
    }

    /**
     * Assigned in findViews and used throughout for visibility, scrolling and finding child views.
     */
    private View skinChartContainer;
    private ScrollView scrollView;
    private View scorePanel;
    private View productPanel;

}
