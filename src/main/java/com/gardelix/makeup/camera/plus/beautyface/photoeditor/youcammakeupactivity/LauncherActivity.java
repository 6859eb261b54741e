/*
 * Hosts the main screen. For a business build outside business mode it shows an activation screen
 * that takes a code and runs a staged consultation setup. Otherwise it shows tab pages switched by
 * a bottom bar. In tab mode, tabs holds one TabEntry per page, and MainViewFlipper maps a position
 * to a tab, lazily adds that tab's fragment into its container and reports the change to
 * pageChangeListener, which logs analytics, updates the bottom bar and tells fragments whether
 * they are selected. currentTabIndex is the tab being moved to and displayedTabIndex the one last
 * recorded; a difference between them marks a real move. Lifecycle calls forward to a shared
 * Support object, and onResume handles brand intents, purchases and startup work posted to a view.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.JobIntentService;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.BaseArcMenuActivity;
import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.BcEntrySource;
import com.cyberlink.beautycircle.controller.clflurry.BcLaunchSource;
import com.cyberlink.beautycircle.controller.clflurry.BcPageViewEvent;
import com.cyberlink.beautycircle.controller.clflurry.BcTabClickEvent;
import com.cyberlink.beautycircle.controller.clflurry.BcTabEvent;
import com.cyberlink.beautycircle.controller.fragment.ArcMenuFragment;
import com.cyberlink.beautycircle.controller.fragment.BottomBarFragment;
import com.cyberlink.beautycircle.controller.fragment.DiscoverFragment;
import com.cyberlink.beautycircle.controller.fragment.LeaveAdAwareFragment;
import com.cyberlink.beautycircle.controller.fragment.TabFragment;
import com.cyberlink.beautycircle.model.BCTileImage;
import com.cyberlink.beautycircle.model.MeTabItem;
import com.cyberlink.beautycircle.model.Post;
import com.cyberlink.beautycircle.service.notification.LocalNotificationServices;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PromotionDialogHelper;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityCameraHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.DisposableHost;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.AnalyticsEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKAdPopupEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKTabLauncherEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.debug.DebugLog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.IdSystemDataHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.BrandCheckResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuIds;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.skincare.unit.SkinCareDaily;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.NoticeTextPresenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.UpgradeNoticeDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.dau.DauPromoteUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuSetUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AppVersionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.DownloadHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.LowMemoryRestriction;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdConfig;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad.AdController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ActivationErrorDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationShareImageUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.panel.consultationmode.EyeShadowConsultationPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.common.AppInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.DownloadProgressDialog;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.RateUsDialog;
import com.perfectcorp.billing.BillingHelper;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.rulenotification.RuleNotificationScheduler;
import com.perfectcorp.utility.FirebaseUtils;
import com.pf.common.AppContext;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.android.PackageUtils;
import com.pf.common.checks.Checks;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.EmptyChecker;
import com.pf.common.utility.IdParser;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UrlBuilder;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import w.dialogs.AlertDialog;
import w.dialogs.LeaveAdPresentDialog;

public final class LauncherActivity
  extends BaseArcMenuActivity
  implements AccountManager.AccountListener, ActivityCameraHost
{
  public static void setNeedToApply()
  {
    needToApply = true;
  }
  
  /**
   * Position of the launcher (Add) tab page; getLauncherTabFragment, isOnMainPage and the
   * back-press logging compare against it, and addTabs makes it the default tab when all six tabs
   * are built.
   */
  private static final int addTabIndex = MainActivity.TabPage.ADD.getIndex();
  private BottomBarFragment bottomBarFragment;
  /**
   * Shared helper that receives the lifecycle calls, disposable tracking, busy sessions, liveness
   * checks and click debouncing; it is created with this activity.
   */
  private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
  /**
   * Callbacks whose session methods route back into support, so acquireDefaultSession and
   * acquireSession on this activity end up in the same place; onPause pauses it and onResume gives
   * it the billing listener and starts the purchase query.
   */
  private final BaseFragmentActivity.ActivityCallbacks activityCallbacks = new BaseFragmentActivity.ActivityCallbacks(this)
  {
    @Override
    public BusySession acquireDefaultSession()
    {
      return support.acquireDefaultSession();
    }
    
    @Override
    public BusySession acquireSession(long timeoutMs, int criticalLevel)
    {
      return support.acquireSession(timeoutMs, criticalLevel);
    }
  };

  /** Banners are preloaded while the launcher tab is the one shown; its fragment then releases them on stop. */
  public boolean isBannerPreloadEnabled()
  {
    return isOnMainPage();
  }

  /** Whether the launcher tab (the home page with its tiles) is the one shown. */
  public boolean isOnMainPage()
  {
    return displayedTabIndex == addTabIndex;
  }

  /** Busy sessions of this page, shown through its support's dialog. */
  public ActivityCameraHost getBusyHost()
  {
    return this;
  }

  @Override
  public BusySession acquireDefaultSession()
  {
    return activityCallbacks.acquireDefaultSession();
  }

  @Override
  public BusySession acquireSession(long timeout, int mode)
  {
    return activityCallbacks.acquireSession(timeout, mode);
  }

  @Override
  public boolean runIfAlive(Runnable task)
  {
    return support.runIfAlive(task);
  }
  /**
   * Tab pages in display order. MainViewFlipper holds this same list object, so whatever addTabs
   * puts here is what the flipper indexes into.
   */
  private final List<TabEntry> tabs = new ArrayList();
  /**
   * Main-thread handler used to delay hiding the long-press tutorial.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private MainViewFlipper viewFlipper;
  private boolean hasShareIntent;
  /**
   * Tab shown when neither saved state nor the intent names one; addTabs overwrites it with
   * addTabIndex, or with 0 when only the launcher tab exists.
   */
  private int defaultTabIndex = MainActivity.TabPage.DISCOVERY.getIndex();
  /**
   * currentTabIndex is the tab being moved to; displayedTabIndex is the one pageChangeListener
   * last recorded, and the listener compares the two to detect a real move.
   */
  private int currentTabIndex;
  private int displayedTabIndex = defaultTabIndex;
  /**
   * Start of the current page visit; recordTabPageView turns the elapsed time into the stay time
   * and restarts it.
   */
  private long pageStartTime;
  /**
   * Static, so it keeps its value across the restart that onConsultationReady performs;
   * createInitCompletables passes its negation to createConsultationCompletable.
   */
  private static boolean splashFlag;
  /**
   * Fragment of the tab last entered through a real move; leave and click events are skipped while
   * it is null.
   */
  private TabFragment lastShownFragment;
  /**
   * Start of the current tab visit, reset after each leave event and in runStartupSetup.
   */
  private long tabStartTime;
  /**
   * Name of the tab most recently left, sent with each tab click event; being static, it carries
   * over between instances of this activity.
   */
  private static String lastTabName = "home";
  private boolean displayRateUs;
  /**
   * Stub for the long-press tutorial, inflated on first use by pageChangeListener.
   */
  private ViewStub longPressTutorialStub;
  private boolean awaitingResult;
  /**
   * Leave-ad dialog, built lazily by showLeaveAdDialog or constructLeaveAdDialog, replaced after
   * each dismissal and released in onDestroy or once the user is no longer a free user.
   */
  LeaveAdPresentDialog leaveAdDialog;
  /**
   * Listener with no overrides, handed to activityCallbacks on every resume.
   */
  private BillingHelper.PurchaseListener billingListener = new BillingHelper.PurchaseListener() {};
  /**
   * Tab callback that does nothing; every tab entry is created with it, so onTabShown has no
   * effect.
   */
  private final TabCallback noopTabCallback = new TabCallback()
  {
    @Override
    public void onTabShown() {}
  };
  /**
   * Reacts to tab changes coming from the flipper and from direct calls: shows the tutorial,
   * records the page view of the tab being left, toggles the arc menu and tells each tab fragment
   * whether it is now selected.
   */
  private final MainViewFlipper.OnPageChangeListener pageChangeListener = new MainViewFlipper.OnPageChangeListener()
  {
    // Inflated once from the stub and reused afterwards, because a ViewStub can be inflated only a
    // single time.
    private View tutorialView;
    private final View.OnClickListener closeClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Clearing the flag means later visits to Discovery skip the tutorial; the view stays
        // visible, marked selected and pressed, for 800 ms before hideRunnable removes it.
        BcLib.setShowLongPressTutorial(false);
        tutorialView.setSelected(true);
        tutorialView.setPressed(true);
        mainHandler.postDelayed(hideRunnable, 800L);
      }
    };
    private final Runnable hideRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        tutorialView.setVisibility(View.GONE);
      }
    };
    
    @Override
    public void onPageChanged(int tabIndex)
    {
      // The tutorial appears only on the Discovery tab, only while BcLib still asks for it and
      // only if the stub was found in the layout.
      if ((BcLib.shouldShowLongPressTutorial()) && (tabIndex == MainActivity.TabPage.DISCOVERY.getIndex()) && (longPressTutorialStub != null))
      {
        if (tutorialView == null) {
          tutorialView = longPressTutorialStub.inflate();
        }
        tutorialView.setVisibility(View.VISIBLE);
        tutorialView.findViewById(R.id.bc_long_press_tutorial_close).setOnClickListener(closeClickListener);
      }
      boolean tabMoved = false;
      // displayedTabIndex trails currentTabIndex. A difference means the user actually moved, so
      // the page view of the old tab is recorded before the index catches up. tabMoved marks this, so
      // click and leave events are logged only on a real move.
      if (displayedTabIndex != currentTabIndex)
      {
        tabMoved = true;
        // A Discover fragment that is being left gets onTabLeave before its page view is recorded;
        // the class check covers another fragment sitting at that index.
        if (displayedTabIndex == MainActivity.TabPage.DISCOVERY.getIndex())
        {
          TabFragment localFragment = ((LauncherActivity.TabEntry)tabs.get(displayedTabIndex)).getFragment();
          if (BcLib.getDiscoverFragmentClass().isInstance(localFragment)) {
            ((DiscoverFragment)localFragment).onTabLeave();
          }
        }
        // recordTabPageView reads displayedTabIndex, so it must run before the index is moved on
        // the next line, or it would record the new tab instead of the old one.
        recordTabPageView();
        displayedTabIndex = currentTabIndex;
      }
      // The arc menu is hidden on the launcher tab and shown on every other tab.
      setArcMenuVisible(tabIndex != MainActivity.TabPage.ADD.getIndex());
      onPageSelected(tabIndex);
      // An index outside the list skips the per-tab loop, so no fragment is notified.
      if ((tabIndex >= 0) && (tabIndex < tabs.size())) {
        for (int i = 0; i < tabs.size(); i++)
        {
          LauncherActivity.TabEntry localTabEntry = (LauncherActivity.TabEntry)tabs.get(i);
          if (localTabEntry != null) {
            if (tabIndex == i)
            {
              BottomBarFragment localBottomBarFragment = getBottomBarFragment();
              if (localBottomBarFragment != null)
              {
                localBottomBarFragment.selectTab(localTabEntry.tab, true);
                localBottomBarFragment.refresh();
              }
              if (localTabEntry.callback != null) {
                localTabEntry.callback.onTabShown();
              }
              TabFragment localFragment = localTabEntry.getFragment();
              // discoverPage follows the shown tab whenever that tab's fragment is an
              // ArcMenuFragment; otherwise it keeps its previous value.
              if ((localFragment instanceof ArcMenuFragment)) {
                discoverPage = ((ArcMenuFragment)localFragment);
              }
              if (localFragment != null) {
                localFragment.onTabSelected(tabIndex);
              }
              // show is logged on every call, while click and leave need tabMoved. Click goes
              // first, so it carries lastTabName as it stood before this leave updates it, and
              // only then does the shown fragment become lastShownFragment.
              logTabEvent(localFragment, "show");
              if (tabMoved)
              {
                logTabEvent(localFragment, "click");
                logTabEvent(lastShownFragment, "leave");
                lastShownFragment = localFragment;
              }
              updateDiscoverTabTag();
            }
            else if ((localTabEntry.hasFragment()) && (localTabEntry.getFragment() != null))
            {
              localTabEntry.getFragment().onTabUnselected();
            }
          }
        }
      }
    }
  };
  /**
   * Handles bottom-bar taps: returns false without switching while the flipper is disabled,
   * otherwise moves to the tapped tab and consumes the click.
   */
  private final BottomBarFragment.OnTabClickListener bottomBarTabListener = new BottomBarFragment.OnTabClickListener()
  {
    @Override
    public boolean onTabClicked(BottomBarFragment.Tab tab)
    {
      if (!viewFlipper.isEnabled()) {
        return false;
      }
      for (int i = 0; i < tabs.size(); i++) {
        if (((LauncherActivity.TabEntry)tabs.get(i)).tab == tab)
        {
          // currentTabIndex has to change before setDisplayedChild, because the flipper calls
          // pageChangeListener directly and the listener compares it with displayedTabIndex to
          // decide that the tab moved.
          currentTabIndex = i;
          viewFlipper.setDisplayedChild(i);
          break;
        }
      }
      // True is returned even when no entry matches the tab, so the click still counts as handled.
      return true;
    }
  };
  
  /**
   * Appends the launcher tab and wires its camera and refresh actions into the bottom bar; the bar
   * is hidden in business mode or when the low-memory rule disables the other tab pages.
   */
  private void addLauncherTab(Bundle paramBundle)
  {
    this.tabs.add(new TabEntry(BottomBarFragment.Tab.Add, LauncherFragment.class, this.noopTabCallback, paramBundle));
    if (this.bottomBarFragment != null)
    {
      this.bottomBarFragment.setupLauncherTab(true, new CameraRunnable(), new LauncherRefresh());
      // With the bar present, lastTabName starts as the launcher name, so a click event reports
      // the launcher as the previous tab until a leave event overwrites it.
      lastTabName = "ymk_launcher";
      if ((QuickLaunchPreferenceHelper.BusinessMode.isEnabled()) || (LowMemoryRestriction.isLauncherBcPageDisabled())) {
        hideBottomBarFragment();
      }
    }
  }
  
  /**
   * Builds the tab list. The order Home, Search, Shop, Add, Notifications, Me must match
   * MainViewFlipper.tabForPosition and getOrCreateFragment, which map positions 0 to 5 to tabs and
   * containers. Under the low-memory rule the list holds only the launcher tab, at index 0.
   */
  private void addTabs(Bundle paramBundle)
  {
    if (!LowMemoryRestriction.isLauncherBcPageDisabled())
    {
      this.tabs.add(new TabEntry(BottomBarFragment.Tab.Home, BcLib.getDiscoverFragmentClass(), this.noopTabCallback, paramBundle));
      this.tabs.add(new TabEntry(BottomBarFragment.Tab.Search, BcLib.getSearchFragmentClass(), this.noopTabCallback, paramBundle));
      this.tabs.add(new TabEntry(BottomBarFragment.Tab.Shop, BcLib.getShopFragmentClass(), this.noopTabCallback, paramBundle));
      addLauncherTab(paramBundle);
      this.tabs.add(new TabEntry(BottomBarFragment.Tab.Notifications, BcLib.getNotificationFragmentClass(), this.noopTabCallback, paramBundle));
      this.tabs.add(new TabEntry(BottomBarFragment.Tab.Me, BcLib.getMeFragmentClass(), this.noopTabCallback, paramBundle));
      this.defaultTabIndex = addTabIndex;
    }
    else
    {
      this.tabs.clear();
      addLauncherTab(paramBundle);
      this.defaultTabIndex = 0;
    }
  }
  
  /**
   * Looks up the launcher fragment by addTabIndex; it is null until that tab's page has been
   * created or restored.
   */
  private TabFragment getLauncherTabFragment()
  {
    if (addTabIndex <= this.tabs.size()) {
      return ((TabEntry)this.tabs.get(addTabIndex)).getFragment();
    }
    return null;
  }
  
  @Override
  public void onAccountChanged(UserInfo paramUserInfo)
  {
    // Any account change restores the country setting through CountryPickerActivity.
    CountryPickerActivity.restoreCountry(this, this.support);
  }
  
  @Override
  public void addDisposable(Disposable paramDisposable)
  {
    this.support.addDisposable(paramDisposable);
  }
  
  @Override
  public void removeDisposable(Disposable paramDisposable)
  {
    this.support.removeDisposable(paramDisposable);
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    // Each step is wrapped in a trace section. The theme is switched after support.onCreate but
    // before setContentView, since a theme only applies to views inflated after it is set.
    DebugLog.TraceSection localTraceSection1 = DebugLog.trace("LauncherActivity", "onCreate");
    if (PackageUtils.isForBusiness()) {
      // Business builds run full screen.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    Intent localIntent = getIntent();
    if (localIntent != null) {
      // The rate-us request is only read here; onResume shows the dialog and clears the flag, so
      // it appears once per instance.
      this.displayRateUs = localIntent.getBooleanExtra("DISPLAY_RATE_US", false);
    }
    DebugLog.TraceSection localTraceSection2 = DebugLog.trace("LauncherActivity", "Globals.finishAllActivity");
    Globals.finishAllActivities();
    BaseActivity.finishAllActivities();
    localTraceSection2.close();
    this.watermarkView = false;
    DebugLog.TraceSection localTraceSection3 = DebugLog.trace("LauncherActivity", "super.onCreate");
    super.onCreate(paramBundle);
    localTraceSection3.close();
    DebugLog.TraceSection localTraceSection4 = DebugLog.trace("LauncherActivity", "mBaseSupport.onCreate");
    this.support.onCreate(paramBundle);
    localTraceSection4.close();
    DebugLog.TraceSection localTraceSection5 = DebugLog.trace("LauncherActivity", "setTheme");
    if (QuickLaunchPreferenceHelper.BusinessMode.isEnabled()) {
      setTheme(R.style.AppTheme);
    }
    localTraceSection5.close();
    DebugLog.TraceSection localTraceSection6 = DebugLog.trace("LauncherActivity", "setContentView");
    setContentView(R.layout.activity_ymkbc_main_cl);
    localTraceSection6.close();
    // initViews needs the content view inflated above, since it looks up the flipper, bottom bar,
    // notice view and stubs.
    initViews(paramBundle);
    new NoticeTextPresenter(this);
    DebugLog.TraceSection localTraceSection7 = DebugLog.trace("LauncherActivity", "checkOops");
    showRestartDialog();
    localTraceSection7.close();
    DebugLog.TraceSection localTraceSection8 = DebugLog.trace("LauncherActivity", "Globals.getInstance().setLauncherActivity");
    // Registers this activity globally; onDestroy clears the reference again.
    Globals.getInstance().setLauncherActivity(this);
    localTraceSection8.close();
    DebugLog.TraceSection localTraceSection9 = DebugLog.trace("LauncherActivity", "UpgradePromotion.promptIfNeeded");
    UpgradeNoticeDialog.checkForUpgrade(this);
    localTraceSection9.close();
    DebugLog.TraceSection localTraceSection10 = DebugLog.trace("LauncherActivity", "AccountManager.addAccountInfoChangeListener");
    // Registers for account changes; onDestroy removes the listener.
    AccountManager.addListener(this);
    localTraceSection10.close();
    DebugLog.TraceSection localTraceSection11 = DebugLog.trace("LauncherActivity", "AnalyticsEvent.setupEventSessionId");
    AnalyticsEvent.setupEventSessionId(getIntent());
    localTraceSection11.close();
    DebugLog.TraceSection localTraceSection12 = DebugLog.trace("LauncherActivity", "SkinCareDaily.addAccountInfoChangeListener");
    SkinCareDaily.addAccountInfoChangeListener();
    localTraceSection12.close();
    DebugLog.TraceSection localTraceSection13 = DebugLog.trace("LauncherActivity", "stopBrandModeSession");
    // Consultation timers are stopped whenever the launcher is created or receives a new intent,
    // and only in business mode.
    stopBrandModeSession();
    localTraceSection13.close();
    localTraceSection1.close();
  }
  
  /**
   * Prepares the layout: enables the arc menu, builds the content, starts the page timer and finds
   * the notice view and tutorial stub.
   */
  private void initViews(Bundle paramBundle)
  {
    setArcMenuEnabled(true);
    if (PackageUtils.isConsumerApp()) {
      // displayedTabIndex is set to INVALID before setupContent, because setupMainTabs calls
      // onPageChanged; that first call then sees it differ from currentTabIndex and treats the
      // opening tab as a move.
      this.displayedTabIndex = MainActivity.TabPage.INVALID.getIndex();
    }
    setupContent(paramBundle);
    this.pageStartTime = System.currentTimeMillis();
    this.exclusiveMediaButtons = ((TextView)findViewById(R.id.demo_server_notice));
    this.cameraMediaButtons = this.exclusiveMediaButtons;
    this.longPressTutorialStub = ((ViewStub)findViewById(R.id.bc_long_press_tutorial_panel));
    if (PackageUtils.isConsumerApp()) {
      this.showDemoNotice = false;
    }
  }
  
  @Override
  protected ViewGroup.LayoutParams createLayoutParams(int width, int height)
  {
    return new ConstraintLayout.LayoutParams(width, height);
  }
  
  /**
   * Chooses between the activation screen and the tab pages. A share intent is noted first,
   * because setupMainTabs reads hasShareIntent to open Discovery.
   */
  private void setupContent(Bundle paramBundle)
  {
    this.hasShareIntent = ShareUtils.isShareIntent(getIntent());
    if ((PackageUtils.isForBusiness()) && (!QuickLaunchPreferenceHelper.BusinessMode.isEnabled())) {
      setupBusinessLauncher();
    } else {
      setupMainTabs(paramBundle);
    }
    updateArcMenu();
  }
  
  /**
   * Builds the activation screen: a hidden tap target that opens settings, the code input, the
   * contact and download links and a brand-list button. It returns early when the layout has no
   * business_launcher group, and skips each part whose view is missing.
   */
  private void setupBusinessLauncher()
  {
    ViewGroup localGroup = (ViewGroup)findViewById(R.id.business_launcher);
    if (localGroup == null) {
      return;
    }
    localGroup.setVisibility(View.VISIBLE);
    View localHiddenSetting = localGroup.findViewById(R.id.btn_hidden_setting);
    if (localHiddenSetting != null) {
      localHiddenSetting.setOnTouchListener(new View.OnTouchListener()
      {
        // Tap state lives in the listener: tapInProgress marks an open 600 ms window and tapCount
        // counts presses inside it. Debug builds need one press, others five; for example, five
        // presses within 600 ms in a release build open SettingActivity and finish this screen,
        // while four presses followed by a pause reset the count.
        private boolean tapInProgress;
        private int tapCount;
        private final int requiredTaps = AppContext.isDebugBuild() ? 1 : 5;
        
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
          // Only ACTION_DOWN events start or count taps.
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
          {
            // The first press opens the window and schedules the reset; later presses only add to
            // the count.
            if (!this.tapInProgress)
            {
              this.tapInProgress = true;
              this.tapCount = 0;
              // the tap sequence has to be completed within 600 ms
              view.postDelayed(new Runnable()
              {
                @Override
                public void run()
                {
                  resetTapState();
                }
              }, 600L);
            }
            this.tapCount += 1;
          }
          // The threshold is checked on every touch event, and returning true consumes each one so
          // the view keeps receiving the rest of the gesture.
          if (this.tapCount >= this.requiredTaps)
          {
            Intent localIntent = new Intent(getApplicationContext(), SettingActivity.class);
            startActivity(localIntent);
            finish();
          }
          return true;
        }
        
        private void resetTapState()
        {
          this.tapInProgress = false;
          this.tapCount = 0;
        }
      });
    }
    // The activation code comes from this field when the keyboard's done action fires.
    EditText localInputText = (EditText)localGroup.findViewById(R.id.input_edit_text);
    if (localInputText != null) {
      localInputText.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
        @Override
        public boolean onEditorAction(TextView paramAnonymousTextView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent)
        {
          // On IME_ACTION_DONE, all whitespace is removed from the code first. An empty
          // result is consumed without starting activation.
          if (paramAnonymousInt == EditorInfo.IME_ACTION_DONE)
          {
            String str = paramAnonymousTextView.getText().toString().replaceAll("\\s+", "");
            if (!TextUtils.isEmpty(str)) {
              startInitConsultation(str);
            }
            return true;
          }
          return false;
        }
      });
    }
    TextView localContactView = (TextView)localGroup.findViewById(R.id.title_contact);
    if (localContactView != null)
    {
      // The first link in the contact string is replaced by a ClickableSpan over the same range
      // and flags. Tapping it fetches the contact address from the server instead of opening the
      // link in the text, so the string must contain at least one link.
      CharSequence localSequence = Html.fromHtml(AppContext.getContext().getString(R.string.business_launcher_contact, new Object[] { "" }));
      SpannableStringBuilder localBuilder = new SpannableStringBuilder(localSequence);
      URLSpan[] arrayOfURLSpan = (URLSpan[])localBuilder.getSpans(0, localSequence.length(), URLSpan.class);
      int spanStart = localBuilder.getSpanStart(arrayOfURLSpan[0]);
      int spanEnd = localBuilder.getSpanEnd(arrayOfURLSpan[0]);
      int spanFlags = localBuilder.getSpanFlags(arrayOfURLSpan[0]);
      localBuilder.setSpan(new ClickableSpan()
      {
        private void showErrorDialog()
        {
          new AlertDialog.Builder(LauncherActivity.this).withDefaultStyle().setMessage(ConsultationModeUnit.getNetworkErrorText()).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int) {}
          }).show();
        }
        
        @Override
        public void onClick(View paramAnonymousView)
        {
          // The domain request runs on an io thread, is composed with RxHangUpSingle for this
          // activity's PermissionChecker, and delivers on the main thread; the subscription is
          // tracked with addDisposable.
          addDisposable(Single.fromFuture(YMKNetworkAPI.initDomain()).subscribeOn(Schedulers.io()).compose(RxHangUpSingle.create(PermissionChecker.forActivity(LauncherActivity.this))).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>()
          {
            @Override
            public void accept(String paramAnonymous2String)
              throws Exception
            {
              onDomainLoaded(paramAnonymous2String);
            }
          }, new Consumer<Throwable>()
          {
            @Override
            public void accept(Throwable paramAnonymous2Throwable)
              throws Exception
            {
              handleDomainError(paramAnonymous2Throwable);
            }
          }));
        }
        
        private void onDomainLoaded(String paramAnonymousString)
          throws Exception
        {
          // The contact link opens only if the init response carries business info with a
          // non-empty contactUsUrl; a missing response, missing info or empty URL shows the same
          // network error dialog as a failed request.
          InitResponse localResponse = YMKInitDomainHandler.getInitResponse();
          if ((localResponse != null) && (localResponse.getBusinessInfo() != null) && (!TextUtils.isEmpty(localResponse.getBusinessInfo().contactUsUrl))) {
            ActivityHelper.openUrl(LauncherActivity.this, localResponse.getBusinessInfo().contactUsUrl, true);
          } else {
            showErrorDialog();
          }
        }
        
        private void handleDomainError(Throwable paramAnonymousThrowable)
          throws Exception
        {
          showErrorDialog();
        }
      }, spanStart, spanEnd, spanFlags);
      // A foreground colour span over the same range styles the link text, and the original
      // URLSpan is then removed so only the new click handler reacts.
      localBuilder.setSpan(new ForegroundColorSpan(-16777216), spanStart, spanEnd, spanFlags);
      localBuilder.removeSpan(arrayOfURLSpan[0]);
      localContactView.setText(localBuilder);
      // LinkMovementMethod makes the clickable spans in the text respond to taps.
      localContactView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    TextView localDownloadView = (TextView)localGroup.findViewById(R.id.title_download_ymk);
    if (localDownloadView != null)
    {
      // The store link is built from DownloadHelper.MARKET_URL with the app package as its id
      // parameter, then formatted into the download string.
      UrlBuilder localUrlBuilder = new UrlBuilder(DownloadHelper.MARKET_URL);
      localUrlBuilder.addParameter("id", "com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup");
      localDownloadView.setText(Html.fromHtml(AppContext.getContext().getString(R.string.business_launcher_download, new Object[] { Uri.parse(localUrlBuilder.build()) })));
      localDownloadView.setMovementMethod(LinkMovementMethod.getInstance());
    }
    // The brand-list button appears only when buildBrandListPage emits a non-empty page address,
    // and a click opens that address; an empty value or an error hides it.
    final TextView localSecretMenu = (TextView)findViewById(R.id.y4b_secret_menu);
    if (localSecretMenu != null) {
      addDisposable(ConsultationModeUnit.buildBrandListPage().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>()
      {
        @Override
        public void accept(final String paramAnonymousString)
          throws Exception
        {
          if (!EmptyChecker.isEmpty(paramAnonymousString))
          {
            localSecretMenu.setVisibility(View.VISIBLE);
            localSecretMenu.setText("S");
            localSecretMenu.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View paramAnonymous2View)
              {
                openConsultationUrl(paramAnonymousString, paramAnonymous2View);
              }
            });
          }
          else
          {
            localSecretMenu.setVisibility(View.GONE);
          }
        }
      }, new Consumer<Throwable>()
      {
        @Override
        public void accept(Throwable paramAnonymousThrowable)
          throws Exception
        {
          localSecretMenu.setVisibility(View.GONE);
        }
      }));
    }
  }
  
  /**
   * Opens the given address through ActivityHelper.openWebPage.
   */
  private void openConsultationUrl(String paramString, View paramView)
  {
    ActivityHelper.openWebPage(this, paramString, "", "");
  }
  
  /**
   * Builds the download stage of activation. Outside business mode or after the quick launch has
   * expired it completes at once. Otherwise the steps run in sequence: apply the locale, load SKU
   * sets, fetch ID system data for the current brand, run the consultation download, refresh the
   * brand in the background and set up the session.
   */
  private Completable createInitConsultation(DownloadProgressDialog paramDownloadProgressDialog)
  {
    ConsultationModeUnit.logInfo("Test_Log", "initConsultation begin create consultation completable");
    if ((!QuickLaunchPreferenceHelper.BusinessMode.isEnabled()) || (ConsultationModeUnit.isQuickLaunchExpired()))
    {
      ConsultationModeUnit.logInfo("Test_Log", "consultation not enable, just complete init consultation flow");
      return Completable.complete();
    }
    // Only applyLocaleBeforeDownload is deferred; the other andThen arguments, such as
    // getCurrentBrand().getBrandId(), are evaluated while the chain is built, so an exception
    // there is caught here and returned as a failed Completable instead of being thrown.
    try
    {
      return Completable.fromRunnable(new Runnable()
      {
        @Override
        public void run()
        {
          applyLocaleBeforeDownload();
        }
      }).andThen(SkuSetUnit.loadSkuSets()).andThen(IdSystemDataHelper.fetchIdSystemData(ConsultationModeUnit.getCurrentBrand().getBrandId(), NetworkTaskManager.TaskPriority.NORMAL).ignoreElement()).andThen(createInitCompletables(paramDownloadProgressDialog)).andThen(ConsultationModeUnit.refreshBrandInBackground()).andThen(ConsultationModeUnit.setupConsultationSession());
    }
    catch (Throwable localThrowable)
    {
      ConsultationModeUnit.logInfo("Test_Log", "create init consultation completable failed", localThrowable);
      return Completable.error(localThrowable);
    }
  }
  
  private void applyLocaleBeforeDownload()
  {
    ConsultationModeUnit.logInfo("Test_Log", "finish enter consultation mode, set locale before download");
    IdParser.applyLocale(this, ConsultationModeUnit.getQuickLaunchTarget(), false);
    ConsultationModeUnit.logInfo("Test_Log", "finish enter consultation mode, finish set locale before download");
  }
  
  /**
   * When location is enabled, the consultation download and the location request are merged and
   * run together; the result completes once both have and fails as soon as either fails.
   */
  private CompletableSource createInitCompletables(DownloadProgressDialog paramDownloadProgressDialog)
  {
    if (QuickLaunchPreferenceHelper.isLocationEnabled()) {
      return Completable.merge(ImmutableList.of(ConsultationModeUnit.createConsultationCompletable(this, paramDownloadProgressDialog, !splashFlag), ConsultationModeUnit.requestLocation()));
    }
    return ConsultationModeUnit.createConsultationCompletable(this, paramDownloadProgressDialog, !splashFlag);
  }
  
  /**
   * Runs activation for the given code. It shows a progress dialog when permissions pass, enters
   * consultation mode, writes back the activation preferences and activates the brand, refreshes
   * the brand cache, then runs createInitConsultation. On success the launcher restarts itself; on
   * failure an error dialog appears.
   */
  private void startInitConsultation(String paramString)
  {
    ConsultationModeUnit.logInfo("Test_Log", "startInitConsultation");
    DebugLog.TraceSection localTraceSection = DebugLog.trace("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos");
    Log.debug("Test_Log", "before show progress");
    final DownloadProgressDialog localDownloadProgressDialog = new DownloadProgressDialog(this, true, R.layout.business_download_progress_dialog);
    if (QuickLaunchPreferenceHelper.BusinessMode.needsUpdate()) {
      localDownloadProgressDialog.setMessage(R.string.splash_updating);
    }
    if (PermissionChecker.forActivity(this).pass()) {
      localDownloadProgressDialog.show();
    }
    Log.debug("Test_Log", "before call initConsultation");
    // Activation info and settings are read before enterConsultationMode runs and written back by
    // prepareConsultationSession after it completes, so any values it leaves in those preferences
    // are replaced by these earlier ones.
    final String str1 = QuickLaunchPreferenceHelper.getActivationInfo();
    final String str2 = QuickLaunchPreferenceHelper.getActivationSettings();
    // Completable.defer delays building each later stage until the one before completes, so their
    // calls, including the eager ones in createInitConsultation, read state only after
    // consultation mode has been entered. doOnTerminate dismisses the progress dialog on both
    // success and failure before onConsultationReady or onConsultationFailed runs.
    addDisposable(ConsultationModeUnit.enterConsultationMode(this, paramString).subscribeOn(Schedulers.io())
      .andThen(Completable.defer(() -> prepareConsultationSession(str1, str2)))
      .andThen(Completable.defer(() -> refreshBrandCacheCompletable()))
      .andThen(Completable.defer(() -> createInitFlow(localDownloadProgressDialog)))
      .observeOn(AndroidSchedulers.mainThread())
      .doOnTerminate(() -> dismissProgressDialog(localDownloadProgressDialog))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(() -> onConsultationReady(), paramThrowable -> onConsultationFailed(localDownloadProgressDialog, paramThrowable)));
    Log.debug("Test_Log", "after call initConsultation");
    // Network monitoring starts right after subscribing, without waiting for activation to finish.
    ConsultationShareImageUnit.startMonitorNetworkCondition();
    Log.debug("Test_Log", "after call startMonitorNetworkCondition");
    localTraceSection.close();
  }
  
  private CompletableSource prepareConsultationSession(String paramString1, String paramString2)
    throws Exception
  {
    // Writes back the saved activation preferences and sets the SKU language from the brand names,
    // then returns activateBrandOnLaunch as the next stage.
    QuickLaunchPreferenceHelper.setActivationInfo(paramString1);
    QuickLaunchPreferenceHelper.setActivationSettings(paramString2);
    SkuManager2.getInstance().setLanguageSetting(new SkuIds(ConsultationModeUnit.getBrandNames()));
    return ConsultationModeUnit.activateBrandOnLaunch(this);
  }
  
  private static CompletableSource refreshBrandCacheCompletable()
    throws Exception
  {
    return ConsultationModeUnit.refreshBrandCache();
  }
  
  private CompletableSource createInitFlow(DownloadProgressDialog paramDownloadProgressDialog)
    throws Exception
  {
    return createInitConsultation(paramDownloadProgressDialog);
  }
  
  private static void dismissProgressDialog(DownloadProgressDialog paramDownloadProgressDialog)
    throws Exception
  {
    paramDownloadProgressDialog.dismiss();
    DebugLog.trace("LauncherActivity", "setupInputSkuIdAfterDbInitialized").close();
  }
  
  /**
   * Runs on the main thread after every stage succeeded. In accessibility mode the headset monitor
   * is registered, and a failure there is only logged. The static splashFlag is set before the
   * restart, so the next createInitCompletables passes false; the new-task and clear-task flags
   * make the relaunched launcher the only activity in its task.
   */
  private void onConsultationReady()
    throws Exception
  {
    if (ConsultationModeUnit.isAccessibilityMode()) {
      try
      {
        EyeShadowConsultationPanel.HEADSET_MONITOR.register(AppContext.getContext());
      }
      catch (Throwable localThrowable)
      {
        Log.error("Test_Log", "register head set monitor for accessibility failed", localThrowable);
      }
    }
    ConsultationModeUnit.logInfo("Test_Log", "enter consultation and download finished, start set splash flag");
    splashFlag = true;
    ConsultationModeUnit.logInfo("Test_Log", "enter consultation and download finished, complete set splash flag");
    Intent localIntent = new Intent(getApplicationContext(), LauncherActivity.class);
    localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(localIntent);
    finish();
  }
  
  /**
   * Logs the error and, unless Support reports an expired dismissal, shows an
   * ActivationErrorDialog with a message chosen from the error. Exit finishes every activity and
   * kills the process; close dismisses the progress dialog, which doOnTerminate has already
   * dismissed once.
   */
  private void onConsultationFailed(final DownloadProgressDialog paramDownloadProgressDialog, Throwable paramThrowable)
    throws Exception
  {
    ConsultationModeUnit.logInfo("Test_Log", "enter consultation and download failed", paramThrowable);
    Log.error("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos", paramThrowable);
    if (BaseFragmentActivity.Support.isExpiredDismissed()) {
      return;
    }
    new ActivationErrorDialog(this, ConsultationModeUnit.getErrorMessage(paramThrowable)).setExitListener(new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        Globals.finishAllActivities();
        LauncherActivity.this.finish();
        Process.killProcess(Process.myPid());
      }
    }).setCloseListener(new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        paramDownloadProgressDialog.dismiss();
      }
    }).show();
  }
  
  /**
   * Binds the bottom bar before building tabs, because addLauncherTab configures it, and binds the
   * flipper afterwards, because setActivity copies defaultTabIndex as addTabs left it.
   */
  private void setupMainTabs(Bundle paramBundle)
  {
    bindBottomBar();
    this.tabs.clear();
    addTabs(paramBundle);
    bindViewFlipper();
    // The starting tab is chosen in order: Discovery for a share intent, then the saved CurTabIdx,
    // then the intent's TabPage extra, then defaultTabIndex. For example, a plain launch with no
    // saved state and no extra ends on defaultTabIndex, which is addTabIndex when all six tabs
    // exist.
    if (this.hasShareIntent)
    {
      this.currentTabIndex = MainActivity.TabPage.DISCOVERY.getIndex();
      this.hasShareIntent = false;
    }
    else
    {
      this.currentTabIndex = (paramBundle != null ? paramBundle.getInt("CurTabIdx", MainActivity.TabPage.INVALID.getIndex()) : MainActivity.TabPage.INVALID.getIndex());
    }
    if (this.currentTabIndex == MainActivity.TabPage.INVALID.getIndex())
    {
      MainActivity.TabPage localTabPage = (MainActivity.TabPage)getIntent().getSerializableExtra("TabPage");
      if (localTabPage != null) {
        this.currentTabIndex = localTabPage.getIndex();
      } else {
        this.currentTabIndex = this.defaultTabIndex;
      }
    }
    if (this.currentTabIndex == MainActivity.TabPage.DISCOVERY.getIndex())
    {
      // When starting on Discovery with a restored ArcMenuFragment, discoverPage is set before the
      // first switch.
      TabFragment localFragment = ((TabEntry)this.tabs.get(this.currentTabIndex)).getFragment();
      if ((localFragment instanceof ArcMenuFragment)) {
        this.discoverPage = ((ArcMenuFragment)localFragment);
      }
    }
    // The flipper does not notify its listener on its first selection, so onPageChanged is called
    // directly to run the first-tab bookkeeping.
    this.viewFlipper.setDisplayedChild(this.currentTabIndex);
    this.pageChangeListener.onPageChanged(this.currentTabIndex);
    loadAccountName();
    // The extra layout and the arc menu are set up once, on the first activity emitted by support
    // and on the main thread; errors are ignored.
    addDisposable(observeActivity().take(1L).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Activity>()
    {
      @Override
      public void accept(Activity activity)
        throws Exception
      {
        ((ViewStub)findViewById(R.id.ymkbcExtraLayout)).inflate();
        initArcMenu(null);
      }
    }, io.reactivex.internal.functions.Functions.emptyConsumer()));
  }
  
  /**
   * Sends a page-view event for the tab at displayedTabIndex and restarts the page timer. Only the
   * Discover fragment yields an event: its counts are read, the click and like counters reset, and
   * the stay time is now minus pageStartTime; for example, entered at 10,000 ms and left at 25,000
   * ms gives 15,000 ms. The bar's clickedByUser flag is consumed for every tab, and an index
   * outside the list does nothing at all.
   */
  private void recordTabPageView()
  {
    if ((this.displayedTabIndex < 0) || (this.displayedTabIndex >= this.tabs.size())) {
      return;
    }
    String localPageName = null;
    long stayTime = System.currentTimeMillis() - this.pageStartTime;
    long scrollCount = 0L;
    long postClickCount = 0L;
    long postLikeCount = 0L;
    long loadedPostCount = 0L;
    TabFragment localFragment = ((TabEntry)this.tabs.get(this.displayedTabIndex)).getFragment();
    if ((this.displayedTabIndex == MainActivity.TabPage.DISCOVERY.getIndex()) && (BcLib.getDiscoverFragmentClass().isInstance(localFragment)))
    {
      DiscoverFragment localDiscover = (DiscoverFragment)localFragment;
      scrollCount = localDiscover.getScrollCount();
      postClickCount = localDiscover.postClickCount;
      postLikeCount = localDiscover.postLikeCount;
      loadedPostCount = localDiscover.getLoadedPostCount();
      localDiscover.postClickCount = 0L;
      localDiscover.postLikeCount = 0L;
      localPageName = "DiscoverPage";
    }
    boolean clickedByUser;
    if (this.bottomBarFragment != null)
    {
      clickedByUser = this.bottomBarFragment.clickedByUser;
      this.bottomBarFragment.clickedByUser = false;
    }
    else
    {
      clickedByUser = false;
    }
    if (localPageName != null) {
      new BcPageViewEvent(localPageName, stayTime, scrollCount, postClickCount, postLikeCount, clickedByUser, loadedPostCount);
    }
    this.pageStartTime = System.currentTimeMillis();
  }
  
  /**
   * Sets the entry source to the discover tag when Discovery is the current tab; other tabs leave
   * it unchanged.
   */
  private void updateDiscoverTabTag()
  {
    if (this.currentTabIndex == MainActivity.TabPage.DISCOVERY.getIndex()) {
      BcEntrySource.source = "bc_discover";
    }
  }
  
  /**
   * Sends tab analytics for one of three actions. show names the given fragment's tab. leave
   * reports lastShownFragment's visit from tabStartTime to now, stores its name in lastTabName and
   * restarts the timer. click names the given fragment's tab with lastTabName and, for home and
   * search, sets the launch source to in_app. Fragments matching none of the BcLib classes are
   * reported as the launcher.
   */
  private void logTabEvent(TabFragment paramFragment, String paramString)
  {
    if ("show".equals(paramString))
    {
      if (paramFragment == null) {
        return;
      }
      if (BcLib.getDiscoverFragmentClass().isInstance(paramFragment)) {
        new BcTabEvent("home");
      } else if (BcLib.getSearchFragmentClass().isInstance(paramFragment)) {
        new BcTabEvent("search");
      } else if (BcLib.getShopFragmentClass().isInstance(paramFragment)) {
        new BcTabEvent("shop");
      } else if (BcLib.getNotificationFragmentClass().isInstance(paramFragment)) {
        new BcTabEvent("notifications");
      } else if (BcLib.getMeFragmentClass().isInstance(paramFragment)) {
        new BcTabEvent("me");
      } else {
        new BcTabEvent("ymk_launcher");
      }
    }
    else if ("leave".equals(paramString))
    {
      if (this.lastShownFragment == null) {
        return;
      }
      Long localLong = Long.valueOf(System.currentTimeMillis());
      if (BcLib.getDiscoverFragmentClass().isInstance(this.lastShownFragment))
      {
        new BcTabEvent("home", Long.valueOf(this.tabStartTime), localLong);
        lastTabName = "home";
      }
      else if (BcLib.getSearchFragmentClass().isInstance(this.lastShownFragment))
      {
        new BcTabEvent("search", Long.valueOf(this.tabStartTime), localLong);
        lastTabName = "search";
      }
      else if (BcLib.getShopFragmentClass().isInstance(this.lastShownFragment))
      {
        new BcTabEvent("shop", Long.valueOf(this.tabStartTime), localLong);
        lastTabName = "shop";
      }
      else if (BcLib.getNotificationFragmentClass().isInstance(this.lastShownFragment))
      {
        new BcTabEvent("notifications", Long.valueOf(this.tabStartTime), localLong);
        lastTabName = "notifications";
      }
      else if (BcLib.getMeFragmentClass().isInstance(this.lastShownFragment))
      {
        new BcTabEvent("me", Long.valueOf(this.tabStartTime), localLong);
        lastTabName = "me";
      }
      else
      {
        new BcTabEvent("ymk_launcher", Long.valueOf(this.tabStartTime), localLong);
        lastTabName = "ymk_launcher";
      }
      this.tabStartTime = System.currentTimeMillis();
    }
    else if ("click".equals(paramString))
    {
      if (this.lastShownFragment == null) {
        return;
      }
      if (BcLib.getDiscoverFragmentClass().isInstance(paramFragment))
      {
        new BcTabClickEvent("home", lastTabName);
        BcLaunchSource.source = "in_app";
      }
      else if (BcLib.getSearchFragmentClass().isInstance(paramFragment))
      {
        new BcTabClickEvent("search", lastTabName);
        BcLaunchSource.source = "in_app";
      }
      else if (BcLib.getNotificationFragmentClass().isInstance(paramFragment))
      {
        new BcTabClickEvent("notifications", lastTabName);
      }
      else if (BcLib.getMeFragmentClass().isInstance(paramFragment))
      {
        new BcTabClickEvent("me", lastTabName);
      }
      else
      {
        new BcTabClickEvent("ymk_launcher", lastTabName);
      }
    }
  }
  
  private void bindViewFlipper()
  {
    // Finds the flipper, hands it this activity's tab list, fragment manager and default index,
    // and attaches the page listener; setActivity must precede any setDisplayedChild call.
    this.viewFlipper = ((MainViewFlipper)findViewById(R.id.mainViewFlipper));
    this.viewFlipper.setActivity(this);
    this.viewFlipper.setOnPageChangeListener(this.pageChangeListener);
  }
  
  private void loadAccountName()
  {
    // Skipped when offline; otherwise refreshes the arc menu and fetches the account name on the
    // background executor.
    if (!NetworkUtils.isNetworkAvailable()) {
      return;
    }
    updateArcMenu();
    new AsyncTask<Void, Void, String>()
    {
      @Override
      protected String doInBackground(Void... params)
      {
        return AccountManager.getAccountName();
      }
    }.executeOnExecutor(PromisedTask.BACKGROUND_EXECUTOR, new Void[0]);
  }
  
  @Override
  protected void onNewIntent(Intent paramIntent)
  {
    // Handles a new launch of the running instance. The new intent replaces the old one, so later
    // getIntent calls, including handleBrandIntent in onResume, see it. A ListMode extra goes to
    // applyListMode, and a TabPage extra naming a different tab switches to it.
    super.onNewIntent(paramIntent);
    setIntent(paramIntent);
    MeTabItem.MeListMode localListMode = (MeTabItem.MeListMode)paramIntent.getSerializableExtra("ListMode");
    if (localListMode != null)
    {
      Bundle localBundle = new Bundle();
      localBundle.putSerializable("ListMode", localListMode);
      applyListMode(localBundle);
    }
    MainActivity.TabPage localTabPage = (MainActivity.TabPage)paramIntent.getSerializableExtra("TabPage");
    if ((localTabPage != null) && (localTabPage.getIndex() != this.currentTabIndex) && (this.viewFlipper != null))
    {
      // Same order as the bottom-bar listener: currentTabIndex first, then the flipper. The direct
      // onPageChanged call runs even when the flipper already reported the change; the second run
      // finds the indexes equal and records no further move.
      this.currentTabIndex = localTabPage.getIndex();
      this.viewFlipper.setDisplayedChild(this.currentTabIndex);
      this.pageChangeListener.onPageChanged(this.currentTabIndex);
    }
    AnalyticsEvent.setupEventSessionId(getIntent());
    stopBrandModeSession();
  }
  
  public ActivityCameraHost getCameraHost()
  {
    // Hands out support, not this activity, as the camera host.
    return this.support;
  }
  
  @Override
  protected void onDestroy()
  {
    // Tears down listeners, the global reference, the bottom bar and the arc menu, and records the
    // final page view before the base class is destroyed.
    if (this.leaveAdDialog != null) {
      this.leaveAdDialog.release();
    }
    AccountManager.removeListener(this);
    this.support.onDestroy();
    Globals.getInstance().setLauncherActivity(null);
    unbindBottomBar();
    releaseArcMenu();
    BcLaunchSource.source = "in_app";
    recordTabPageView();
    super.onDestroy();
  }
  
  @Override
  protected void onPause()
  {
    this.support.onPause();
    this.activityCallbacks.pause();
    // The leave event closes the current tab visit when the screen is paused and restarts
    // tabStartTime.
    logTabEvent(this.lastShownFragment, "leave");
    super.onPause();
  }
  
  @Override
  protected void onResume()
  {
    // Support and the base class resume first; then startup setup is posted to a view, brand
    // intents are handled and remote config is fetched. The purchase query's completion calls
    // postDeferredCleanup, and a pending rate-us request is shown once.
    DebugLog.TraceSection localTraceSection1 = DebugLog.trace("LauncherActivity", "onResume");
    Log.debug("onBackSlow", "Enter launcher onResume, timestamp: " + System.currentTimeMillis());
    DebugLog.TraceSection localTraceSection2 = DebugLog.trace("LauncherActivity", "mBaseSupport.onResume");
    this.support.onResume();
    localTraceSection2.close();
    DebugLog.TraceSection localTraceSection3 = DebugLog.trace("LauncherActivity", "super.onResume");
    super.onResume();
    localTraceSection3.close();
    postFirstFrameSetup();
    DebugLog.TraceSection localTraceSection4 = DebugLog.trace("LauncherActivity", "new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send()");
    new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send();
    localTraceSection4.close();
    DebugLog.TraceSection localTraceSection5 = DebugLog.trace("LauncherActivity", "enterConsultationMode");
    handleBrandIntent();
    localTraceSection5.close();
    DebugLog.TraceSection localTraceSection6 = DebugLog.trace("LauncherActivity", "FirebaseUtils.fetchConfig");
    FirebaseUtils.fetchConfig(AppContext.isDebugBuild(), R.xml.remote_config_defaults);
    localTraceSection6.close();
    // The billing listener is set before the purchase query starts.
    this.activityCallbacks.setBillingListener(this.billingListener);
    this.activityCallbacks.queryPurchases(new Runnable()
    {
      @Override
      public void run()
      {
        postDeferredCleanup();
      }
    });
    if (this.displayRateUs)
    {
      this.displayRateUs = false;
      showRateUsDialog();
    }
    localTraceSection1.close();
  }
  
  private void postDeferredCleanup()
  {
    // Runs refreshLauncherAndDismissAd on the UI thread, whatever thread the purchase callback
    // used.
    AppContext.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        refreshLauncherAndDismissAd();
      }
    });
  }
  
  private void showRateUsDialog()
  {
    // Shows the rate-us dialog, then records that it was shown, resets the launch counter to 0 and
    // stores the current time.
    new RateUsDialog(this, true).show();
    PreferenceHelper.setRateUsShown();
    PreferenceHelper.setLaunchCountSinceRate(0);
    PreferenceHelper.updateRateUsTime();
  }
  
  private void refreshLauncherAndDismissAd()
  {
    // Free users keep their ads. For others the launcher fragment refreshes its ad state and the
    // leave-ad dialog is released; its dismiss listener is cleared first so it cannot construct a
    // replacement dialog.
    if (IAPInfo.getInstance().isFreeUser()) {
      return;
    }
    TabFragment localFragment = getLauncherTabFragment();
    if ((localFragment instanceof LauncherFragment)) {
      ((LauncherFragment)localFragment).refreshAdState();
    }
    if (this.leaveAdDialog != null)
    {
      this.leaveAdDialog.setOnDismissListener(null);
      this.leaveAdDialog.release();
      this.leaveAdDialog = null;
    }
  }
  
  private static void stopBrandModeSession()
  {
    if (QuickLaunchPreferenceHelper.BusinessMode.isEnabled()) {
      ConsultationModeUnit.stopConsultationTimers();
    }
  }
  
  private void postFirstFrameSetup()
  {
    // Posts runStartupSetup to the flipper for the consumer app or to the business group
    // otherwise, wrapped by PermissionChecker for this activity; nothing is posted if that view is
    // missing.
    View localView;
    if (PackageUtils.isConsumerApp()) {
      localView = this.viewFlipper;
    } else {
      localView = findViewById(R.id.business_launcher);
    }
    if (localView == null) {
      return;
    }
    localView.post(PermissionChecker.wrap(PermissionChecker.forActivity(this), new Runnable()
    {
      @Override
      public void run()
      {
        runStartupSetup();
      }
    }));
  }
  
  private void runStartupSetup()
  {
    // Shows a promotion if one is due, with both outcomes handing the current intent to
    // ShareUtils; then hides the status-bar padding in business mode, updates the discover tag,
    // starts the tab timer and refreshes the arc menu.
    PromotionDialogHelper.showIfNeeded(this, new Runnable()
    {
      @Override
      public void run()
      {
        handleShareSuccess();
      }
    }, new Runnable()
    {
      @Override
      public void run()
      {
        handleShareFailure();
      }
    });
    if (QuickLaunchPreferenceHelper.BusinessMode.isEnabled()) {
      findViewById(R.id.bc_status_bar_padding).setVisibility(View.GONE);
    }
    updateDiscoverTabTag();
    this.tabStartTime = System.currentTimeMillis();
    updateArcMenu();
  }
  
  private void handleShareSuccess()
  {
    ShareUtils.handleShareIntent(this, getIntent());
  }
  
  private void handleShareFailure()
  {
    ShareUtils.handleShareIntent(this, getIntent());
  }
  
  @Override
  protected void onPostResume()
  {
    DebugLog.TraceSection localTraceSection = DebugLog.trace("LauncherActivity", "onPostResume");
    super.onPostResume();
    localTraceSection.close();
  }
  
  @Override
  public void onWindowFocusChanged(boolean paramBoolean)
  {
    DebugLog.TraceSection localTraceSection = DebugLog.trace("LauncherActivity", "onWindowFocusChanged=" + paramBoolean);
    super.onWindowFocusChanged(paramBoolean);
    localTraceSection.close();
    DebugLog.printStats();
    this.support.onWindowFocusChanged(paramBoolean);
  }
  
  @Override
  public Observable<Activity> observeActivity()
  {
    return this.support.observeActivity();
  }
  
  @Override
  protected void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // Each added tab fragment is saved under its class name, the key the TabEntry constructor
    // reads back, and the displayed child is saved as CurTabIdx, which setupMainTabs uses on
    // recreation.
    for (TabEntry localTabEntry : this.tabs) {
      if ((localTabEntry.hasFragment()) && (Checks.checkNotNull(localTabEntry.getFragment()).isAdded())) {
        getSupportFragmentManager().putFragment(paramBundle, localTabEntry.fragmentClass.getName(), localTabEntry.getFragment());
      }
    }
    if (this.viewFlipper != null)
    {
      this.currentTabIndex = this.viewFlipper.getDisplayedChild();
      paramBundle.putInt("CurTabIdx", this.currentTabIndex);
    }
    this.support.onSaveInstanceState(paramBundle);
  }
  
  @Override
  protected void onStart()
  {
    DebugLog.TraceSection localTraceSection1 = DebugLog.trace("LauncherActivity", "onStart");
    DebugLog.TraceSection localTraceSection2 = DebugLog.trace("LauncherActivity", "super.onStart");
    super.onStart();
    localTraceSection2.close();
    DebugLog.TraceSection localTraceSection3 = DebugLog.trace("LauncherActivity", "updateLocalNotifications");
    // Each start queues a local notification refresh and shows the migration prompt if needed.
    updateLocalNotifications();
    localTraceSection3.close();
    ConsultationModeUnit.showMigrationPrompt(this, this.support);
    localTraceSection1.close();
  }
  
  @Override
  protected void onStop()
  {
    // Each stop records the launch time, schedules the daily promotion and stores the stop time
    // for rule notifications.
    super.onStop();
    DauPromoteUnit.recordLaunchTime();
    DauPromoteUnit.scheduleDailyPromotion("LauncherActivity");
    RuleNotificationScheduler.setLastStopTime(System.currentTimeMillis());
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Three request codes are handled here, each only with its expected result code: two pass the
    // result to handlePostResult and parse a Post from the extras, and the third clears
    // awaitingResult. Every result, handled or not, is then forwarded to the displayed tab's
    // fragment if it exists.
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode)
    {
    default: 
      break;
    case 48165: 
      if (resultCode != RESULT_OK) {
        break;
      }
      handlePostResult(this, data);
      if (data != null) {
        Log.debug("SearchPost result: ", (Post)Model.fromJson(Post.class, data.getStringExtra("Post")));
      }
      break;
    case 48157: 
      if (resultCode != 48256) {
        break;
      }
      handlePostResult(this, data);
      if (data != null) {
        BCTileImage.setSharedPost(Model.fromJson(Post.class, data.getStringExtra("ShareInPost")));
      }
      break;
    case 48144: 
      if ((this.awaitingResult) && (resultCode == 48256)) {
        this.awaitingResult = false;
      }
      break;
    }
    if (this.viewFlipper != null)
    {
      int displayedChild = this.viewFlipper.getDisplayedChild();
      if ((displayedChild >= 0) && (displayedChild < this.tabs.size()))
      {
        TabEntry localTabEntry = (TabEntry)this.tabs.get(displayedChild);
        if (localTabEntry.hasFragment()) {
          Checks.checkNotNull(localTabEntry.getFragment()).onActivityResult(requestCode, resultCode, data);
        }
      }
    }
  }
  
  private BottomBarFragment getBottomBarFragment()
  {
    return this.bottomBarFragment;
  }
  
  private void bindBottomBar()
  {
    // Looks up the bottom bar fragment in the layout and attaches the tab listener; its shadow
    // view is shown only when the bar exists.
    this.bottomBarFragment = ((BottomBarFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_bottombar_panel));
    if (this.bottomBarFragment != null) {
      this.bottomBarFragment.setOnTabClickListener(this.bottomBarTabListener);
    }
    View localView = findViewById(R.id.fragment_bottombar_shadow);
    if (localView != null) {
      localView.setVisibility(this.bottomBarFragment != null ? View.VISIBLE : View.GONE);
    }
  }
  
  private void unbindBottomBar()
  {
    // Detaches the listener and drops the reference, so the bar no longer calls into this
    // activity.
    if (this.bottomBarFragment != null)
    {
      this.bottomBarFragment.setOnTabClickListener(null);
      this.bottomBarFragment = null;
    }
  }
  
  @Override
  public TabFragment getCurrentFragment()
  {
    // Returns the displayed tab's fragment, or null when the flipper is missing, the index is out
    // of range or that page was never created.
    int i;
    if (this.viewFlipper != null)
    {
      i = this.viewFlipper.getDisplayedChild();
      if ((i >= 0) && (i < this.tabs.size())) {
        return ((TabEntry)this.tabs.get(i)).getFragment();
      }
    }
    return null;
  }
  
  @Override
  public boolean isTaskRoot()
  {
    return this.support.isTaskRoot();
  }
  
  @Override
  public ClickDebouncer getClickDebouncer()
  {
    return this.support.getClickDebouncer();
  }
  
  @Override
  protected boolean handleBackPressed()
  {
    // On the launcher tab a back click is logged first. When shouldShowLeaveAd allows it, the
    // leave-ad dialog is shown and the back press is consumed; otherwise the base class handles
    // it.
    if ((this.viewFlipper != null) && (this.viewFlipper.getDisplayedChild() == addTabIndex)) {
      new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BACK, YMKLauncherEvent.Operation.CLICK).send();
    }
    if (shouldShowLeaveAd())
    {
      showLeaveAdDialog();
      return true;
    }
    return super.handleBackPressed();
  }
  
  public boolean isLauncherFragmentShown()
  {
    // True only when the displayed tab's fragment is a LauncherFragment.
    return getCurrentFragment() instanceof LauncherFragment;
  }
  
  private void updateLocalNotifications()
  {
    // Queues a refresh request to LocalNotificationServices as job work; any failure is only
    // logged, so start continues.
    try
    {
      JobIntentService.enqueueWork(getApplicationContext(), LocalNotificationServices.class, 1001, new Intent("com.cyberlink.beautycircle.service.notification.REQUEST").setClass(getApplicationContext(), LocalNotificationServices.class));
    }
    catch (Throwable localThrowable)
    {
      Log.error("LauncherActivity", localThrowable);
    }
  }
  
  private void showRestartDialog()
  {
    // Shows a one-button notice only when RestartService finds a restart message in the intent.
    CharSequence localCharSequence = RestartService.getRestartMessage(getIntent());
    if (localCharSequence == null) {
      return;
    }
    new android.app.AlertDialog.Builder(this).setTitle(R.string.app_restarted).setMessage(localCharSequence).setPositiveButton(R.string.dialog_Ok, null).show();
  }
  
  private boolean shouldShowLeaveAd()
  {
    // The leave ad needs all of these: its ad unit enabled, this activity at the task root, the
    // low-memory rule not disabling it, no promotion dialog showing, and the current fragment not
    // blocking it.
    return (AdController.isEnabled(AdConfig.getInstance().leaveAdUnit)) && (isTaskRoot()) && (!LowMemoryRestriction.isLauncherBackKeyAdDisabled()) && (!PromotionDialogHelper.isShowing()) && (!shouldBlockLeaveAd());
  }
  
  private boolean shouldBlockLeaveAd()
  {
    // Only a fragment implementing LeaveAdAwareFragment can block the leave ad; any other fragment
    // never does.
    if ((getCurrentFragment() instanceof LeaveAdAwareFragment)) {
      return ((LeaveAdAwareFragment)getCurrentFragment()).isBlockingLeaveAd();
    }
    return false;
  }
  
  private void showLeaveAdDialog()
  {
    // A preloaded dialog is reused if there is one. After each dismissal the listener detaches
    // itself and puts a new dialog in the field, so the next back press shows a fresh instance.
    if (this.leaveAdDialog == null) {
      this.leaveAdDialog = new LeaveAdPresentDialog(this);
    }
    this.leaveAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        if (leaveAdDialog != null) {
          leaveAdDialog.setOnDismissListener(null);
        }
        leaveAdDialog = new LeaveAdPresentDialog(LauncherActivity.this);
      }
    });
    YMKAdPopupEvent.send(YMKAdPopupEvent.Page.LAUNCHER);
    this.leaveAdDialog.show();
  }
  
  public void preloadLeaveAd()
  {
    // Preloading takes two hops: AdController runs the task, which then moves construction to the
    // UI thread.
    AdController.post(new Runnable()
    {
      @Override
      public void run()
      {
        constructLeaveAdDialog();
      }
    });
  }
  
  private void constructLeaveAdDialog()
  {
    Globals.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // The dialog is built only if the leave ad would be shown now and none exists yet, so
        // repeated preloads create at most one.
        DebugLog.TraceSection localTraceSection1 = DebugLog.trace("LauncherActivity", " - onPreloadLeaveAd - Runnable.run");
        if ((shouldShowLeaveAd()) && (leaveAdDialog == null))
        {
          DebugLog.TraceSection localTraceSection2 = DebugLog.trace("LauncherActivity", " - onPreloadLeaveAd - construct LeaveAdPresentDialog");
          leaveAdDialog = new LeaveAdPresentDialog(LauncherActivity.this);
          localTraceSection2.close();
        }
        localTraceSection1.close();
      }
    });
  }
  
  private void handleBrandIntent()
  {
    // Acts on a BrandId extra. The consumer app only offers a download-or-leave dialog; a business
    // build whose version is below requiredAppVer offers an update. When a dialog appears the
    // extras stay, so the check repeats on the next resume. Otherwise consultation is launched,
    // after a server check when business mode already stores a brand.
    final Intent localIntent = getIntent();
    if ((localIntent == null) || (!localIntent.hasExtra("BrandId"))) {
      return;
    }
    AlertDialog shownDialog = null;
    if (PackageUtils.isConsumerApp())
    {
      shownDialog = new AlertDialog.Builder(this).withDefaultStyle().setNegativeButton(R.string.confirm_leave, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          Globals.finishAllActivities();
          finish();
          Process.killProcess(Process.myPid());
        }
      }).setPositiveButton(R.string.common_download_now, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          PackageUtils.openStore(LauncherActivity.this, "xxxxxxxxxxxxxx", "", "");
        }
      }).setMessage(R.string.migration_dialog_message_after_launcher).setCancelable(false).show();
    }
    else if (localIntent.hasExtra("requiredAppVer"))
    {
      AppVersionHelper.Version localVersion1 = AppVersionHelper.parse(localIntent.getStringExtra("requiredAppVer"));
      AppVersionHelper.Version localVersion2 = AppVersionHelper.parse(AppInfo.getVersionName());
      // Both versions must parse; if either is INVALID no dialog appears. The dialog is shown only
      // when the installed version compares lower than the required one.
      if ((localVersion2 != AppVersionHelper.Version.INVALID) && (localVersion1 != AppVersionHelper.Version.INVALID) && (AppVersionHelper.VERSION_COMPARATOR.compare(localVersion2, localVersion1) < 0)) {
        shownDialog = new AlertDialog.Builder(this).withDefaultStyle().setNegativeButton(R.string.confirm_leave, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {}
        }).setPositiveButton(R.string.dialog_update_btn, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            PackageUtils.openStore(LauncherActivity.this, "xxxxxxxxxxxxxx", "", "");
          }
        }).setMessage(R.string.Message_Dialog_required_app_ver).setCancelable(false).show();
      }
    }
    if (shownDialog != null) {
      return;
    }
    // Does nothing once the activity is no longer alive, which covers runs after the network
    // check. Otherwise it reads the brand, server and activate extras, removes them so a later
    // resume with the same intent does not launch again, and lets the server name decide the
    // logging and test-bed settings.
    final Runnable launchRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        if (!ActivityUtils.isAlive(LauncherActivity.this)) {
          return;
        }
        String str = localIntent.getStringExtra("BrandId");
        String serverName = localIntent.getStringExtra("Server");
        boolean bool;
        if (localIntent.hasExtra("Activate")) {
          bool = localIntent.getBooleanExtra("Activate", false);
        } else {
          bool = false;
        }
        localIntent.removeExtra("BrandId");
        localIntent.removeExtra("Server");
        localIntent.removeExtra("Activate");
        ConsultationModeUnit.Server localServer = ConsultationModeUnit.Server.fromName(serverName);
        ConsultationModeUnit.ConsultationConfig localConfig = new ConsultationModeUnit.ConsultationConfig.ConfigBuilder().debugEnabled(bool).setEnabled(true).setLoggingEnabled(localServer.useTestBed()).setTestBed(localServer.isTestBed()).build();
        ConsultationModeUnit.launchConsultation(LauncherActivity.this, LauncherActivity.this.support, str, localConfig);
      }
    };
    // With a brand already stored in business mode, the stored and requested brands are checked by
    // ProductSearchRequest first. A valid answer launches; an invalid answer or an error shows the
    // already-enabled dialog, whose button restarts activation with the stored brand.
    if ((QuickLaunchPreferenceHelper.BusinessMode.isEnabled()) && (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId()))) {
      new NetworkRequests.ProductSearchRequest(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId(), localIntent.getStringExtra("BrandId")).fetch().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<BrandCheckResponse>()
      {
        @Override
        public void accept(BrandCheckResponse paramAnonymousResponse)
          throws Exception
        {
          if (paramAnonymousResponse.isValid()) {
            launchRunnable.run();
          } else {
            ConsultationModeUnit.showAlreadyEnabledDialog(LauncherActivity.this, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
              {
                startInitConsultation(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId());
              }
            });
          }
        }
      }, new Consumer<Throwable>()
      {
        @Override
        public void accept(Throwable paramAnonymousThrowable)
          throws Exception
        {
          ConsultationModeUnit.showAlreadyEnabledDialog(LauncherActivity.this, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface paramAnonymous2DialogInterface, int paramAnonymous2Int)
            {
              startInitConsultation(QuickLaunchPreferenceHelper.QuickLaunchSettings2.getBrandId());
            }
          });
        }
      });
    } else {
      launchRunnable.run();
    }
  }
  
  private void hideBottomBarFragment()
  {
    if (this.bottomBarFragment != null) {
      // commitAllowingStateLoss keeps the hide transaction from throwing if the activity state has
      // already been saved.
      getSupportFragmentManager().beginTransaction().hide(this.bottomBarFragment).commitAllowingStateLoss();
    }
  }
  
  /**
   * Tab page container. Each requested position is mapped to a tab and back to its index in the
   * shared list, the tab's fragment is created into its page container the first time, and the
   * shown fragment becomes the primary, visible one. setActivity must run before
   * setDisplayedChild.
   */
  public static final class MainViewFlipper
    extends ViewAnimator
  {
    private LauncherActivity activity;
    private FragmentManager fragmentManager;
    private List<LauncherActivity.TabEntry> tabs;
    private int defaultIndex;
    private MainViewFlipper.OnPageChangeListener pageListener;
    /**
     * True until the first setDisplayedChild, which therefore does not notify the listener.
     */
    private boolean firstSelection = true;
    private Fragment primaryFragment;
    
    public MainViewFlipper(Context paramContext, AttributeSet paramAttributeSet)
    {
      super(paramContext, paramAttributeSet);
    }
    
    public void setActivity(LauncherActivity paramLauncherActivity)
    {
      this.activity = ((LauncherActivity)Preconditions.checkNotNull(paramLauncherActivity, "activity can't be null"));
      this.fragmentManager = ((FragmentManager)Preconditions.checkNotNull(paramLauncherActivity.getSupportFragmentManager(), "FragmentManager can't be null"));
      this.tabs = paramLauncherActivity.tabs;
      this.defaultIndex = paramLauncherActivity.defaultTabIndex;
    }
    
    public void setOnPageChangeListener(MainViewFlipper.OnPageChangeListener paramOnPageChangeListener)
    {
      this.pageListener = paramOnPageChangeListener;
    }
    
    @Override
    public void setDisplayedChild(int paramInt)
    {
      // Nothing happens while PermissionChecker does not pass. The position is remapped through
      // tabForPosition and indexOfTab: with all six tabs it keeps its value, but with only the
      // launcher tab, position 3 maps to Add and then to index 0. The listener hears only a real
      // change after the first selection.
      if (!PermissionChecker.forActivity(this.activity).pass()) {
        return;
      }
      int i = getDisplayedChild();
      paramInt = indexOfTab(tabForPosition(paramInt));
      super.setDisplayedChild(paramInt);
      setPrimaryPage(getOrCreateFragment(paramInt));
      if (paramInt != i)
      {
        MainViewFlipper.OnPageChangeListener localOnPageChangeListener = this.pageListener;
        if ((localOnPageChangeListener != null) && (!this.firstSelection)) {
          localOnPageChangeListener.onPageChanged(paramInt);
        }
      }
      this.firstSelection = false;
    }
    
    private static BottomBarFragment.Tab tabForPosition(int paramInt)
    {
      // Fixed position-to-tab table for positions 0 to 5; any other position returns null, which
      // indexOfTab turns into the default index.
      switch (paramInt)
      {
      default: 
        return null;
      case 5: 
        return BottomBarFragment.Tab.Me;
      case 4: 
        return BottomBarFragment.Tab.Notifications;
      case 3: 
        return BottomBarFragment.Tab.Add;
      case 2: 
        return BottomBarFragment.Tab.Shop;
      case 1: 
        return BottomBarFragment.Tab.Search;
      case 0: 
      }
      return BottomBarFragment.Tab.Home;
    }
    
    private int indexOfTab(BottomBarFragment.Tab paramTab)
    {
      // Returns the list index of the first entry with this tab, or defaultIndex when none
      // matches.
      int i = 0;
      for (LauncherActivity.TabEntry localTabEntry : this.tabs)
      {
        if (localTabEntry.tab == paramTab) {
          return i;
        }
        i++;
      }
      return this.defaultIndex;
    }
    
    private Fragment getOrCreateFragment(int paramInt)
    {
      // Returns the existing fragment, or creates one into the container for that index and
      // commits at once, so it is added before setPrimaryPage uses it. An index outside 0 to 5
      // returns null, and creation errors are reported and also give null.
      LauncherActivity.TabEntry localTabEntry = (LauncherActivity.TabEntry)this.tabs.get(paramInt);
      if (localTabEntry.hasFragment()) {
        return localTabEntry.getFragment();
      }
      int i;
      switch (paramInt)
      {
      default: 
        return null;
      case 5: 
        i = R.id.mePageContainer;
        break;
      case 4: 
        i = R.id.notificationsPageContainer;
        break;
      case 3: 
        i = R.id.addPageContainer;
        break;
      case 2: 
        i = R.id.shopPageContainer;
        break;
      case 1: 
        i = R.id.searchPageContainer;
        break;
      case 0: 
        i = R.id.discoveryPageContainer;
      }
      try
      {
        TabFragment localFragment = localTabEntry.createFragment();
        this.fragmentManager.beginTransaction().add(i, localFragment, pageTag(i, paramInt)).commitNowAllowingStateLoss();
        return localFragment;
      }
      catch (Throwable localThrowable)
      {
        Log.report("LauncherActivity", "commitCorrespondingPage exception, containerId: " + i + ", index: " + paramInt + " + pageData: " + localTabEntry.tab + ", class: " + localTabEntry.fragmentClass, localThrowable);
      }
      return null;
    }
    
    private static String pageTag(int paramInt, long paramLong)
    {
      // For example, container id 42 and index 3 give MainViewFlipper:42:3.
      return "MainViewFlipper:" + paramInt + ":" + paramLong;
    }
    
    private void setPrimaryPage(Fragment paramFragment)
    {
      // Marks only the given fragment as visible with its options menu; the previous primary loses
      // both. Passing the current primary again changes nothing.
      if (paramFragment == this.primaryFragment) {
        return;
      }
      if (this.primaryFragment != null)
      {
        this.primaryFragment.setMenuVisibility(false);
        this.primaryFragment.setUserVisibleHint(false);
      }
      if (paramFragment != null)
      {
        paramFragment.setMenuVisibility(true);
        paramFragment.setUserVisibleHint(true);
      }
      this.primaryFragment = paramFragment;
    }
    
    public static abstract interface OnPageChangeListener
    {
      public abstract void onPageChanged(int paramInt);
    }
  }
  
  /**
   * One tab page: its bottom-bar tab, fragment class, callback and, once created or restored, its
   * fragment.
   */
  private class TabEntry
  {
    final BottomBarFragment.Tab tab;
    final Class<?> fragmentClass;
    final LauncherActivity.TabCallback callback;
    TabFragment fragment;
    
    TabEntry(BottomBarFragment.Tab paramTab, Class<?> paramClass, LauncherActivity.TabCallback paramTabCallback, Bundle paramBundle)
    {
      // Classes that are not TabFragment subclasses are rejected with a RuntimeException here, so
      // the cast in createFragment cannot fail later.
      if (!TabFragment.class.isAssignableFrom(paramClass)) {
        throw new RuntimeException();
      }
      this.tab = paramTab;
      this.fragmentClass = paramClass;
      this.callback = paramTabCallback;
      if (paramBundle != null) {
        // With saved state, the fragment stored by onSaveInstanceState under the class name is
        // restored; FragmentManager throws IllegalStateException when it cannot, and the entry
        // then starts empty.
        try
        {
          this.fragment = ((TabFragment)getSupportFragmentManager().getFragment(paramBundle, paramClass.getName()));
        }
        catch (IllegalStateException localIllegalStateException)
        {
          this.fragment = null;
        }
      }
    }
    
    TabFragment getFragment()
    {
      return this.fragment;
    }
    
    TabFragment createFragment()
    {
      // Returns the existing fragment, or makes one through the class's no-argument constructor by
      // reflection; a failure is logged and returns null, leaving the entry empty.
      if (this.fragment != null) {
        return this.fragment;
      }
      try
      {
        TabFragment localFragment = (TabFragment)this.fragmentClass.newInstance();
        this.fragment = localFragment;
        return localFragment;
      }
      catch (Throwable localThrowable)
      {
        Log.error("LauncherActivity", "createFragmentInstance", localThrowable);
      }
      return null;
    }
    
    boolean hasFragment()
    {
      return this.fragment != null;
    }
  }
  
  /**
   * Bottom-bar camera action: when the launcher fragment exists, it logs the camera event and
   * opens the camera.
   */
  private class CameraRunnable
    implements Runnable
  {
    private CameraRunnable() {}
    
    @Override
    public void run()
    {
      TabFragment localFragment = getLauncherTabFragment();
      if ((localFragment instanceof LauncherFragment))
      {
        new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_CAMERA).send();
        ((LauncherFragment)localFragment).launchCamera(false);
      }
    }
  }
  
  /**
   * Bottom-bar refresh action for the launcher tab: marks it selected, refreshes content and
   * banner, logs the launcher event and calls onLauncherShown.
   */
  private class LauncherRefresh
    implements Runnable
  {
    private LauncherRefresh() {}
    
    @Override
    public void run()
    {
      TabFragment localFragment = getLauncherTabFragment();
      if ((localFragment instanceof LauncherFragment))
      {
        LauncherFragment localLauncherFragment = (LauncherFragment)localFragment;
        localLauncherFragment.setTabSelected(true);
        localLauncherFragment.refreshContent();
        localLauncherFragment.refreshBanner(false);
        new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER).send();
        localLauncherFragment.onLauncherShown(false);
      }
    }
  }
  
  /**
   * Called when a tab becomes the shown one.
   */
  private static abstract interface TabCallback
  {
    public abstract void onTabShown();
  }
}
