package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.BeautifierTaskInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.FaceChangeController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.FineTunePageController;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.ImageViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.panzoomviewer.PanZoomViewer;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageEditState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateChangedEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageStateInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.SessionState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.ViewOptions;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.EditViewStatus;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.FineTuneToolBar;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.MakeupLooksBottomToolbar;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.MakeupMenuBottomToolbar;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar.TopToolBar;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.VenusHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.pf.ymk.engine.DetectedFace;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditDataHolder;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.EditSnapshot;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.utility.ClickDebouncer;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import w.dialogs.AlertDialog;

/**
 * The photo editor. It shows the photo, hosts the makeup panels (two slots: the feature panel and
 * the one opened from it) and the bottom toolbars, and keeps the editing state the panels share:
 * busy sessions, face-scan observers, button states and the favourite (save as my look) button.
 * Subclasses (the AI advisor editor) replace the layout, the viewer and the completion step.
 */
public class EditViewActivity extends BaseFragmentActivity {

    private static final String TAG = "EditViewActivity";

    /** Set by a panel that opens a page from which the user comes back to the editor. */
    public static boolean openedFromLobby;

    /** Prepares the edit for saving; the favourite button waits for it (FavoriteButtonClickListener). */
    public interface SavePanel {
        ListenableFuture<?> prepareSave();
    }

    /** Gives the editor to a panel, toolbar or unit that works on it. */
    public interface ActivityProvider {
        EditViewActivity getEditActivity();
    }

    /** What a panel keeps between two openings for one beauty mode (see BasePanel#getPanelCache). */
    public interface PanelState {
    }

    public interface ScanFaceObserver {
        /** imageInfo is null when the scan failed. */
        void onScanFaceComplete(ImageStateInfo imageInfo, boolean fullySucceeded);
    }

    public interface LookMenuListener {
        void onFavoriteClicked();

        void onShown();

        void onDismissed();
    }

    /** The busy indicators held while the editor opens its menu, feature room and first panel. */
    public static final class BusySessions {
        public final BusySession.BusySessionHolder menuSession = new BusySession.BusySessionHolder();
        public final BusySession.BusySessionHolder featureRoomSession = new BusySession.BusySessionHolder();
        public final BusySession.BusySessionHolder panelSession = new BusySession.BusySessionHolder();

        void closeAll() {
            menuSession.close();
            featureRoomSession.close();
            panelSession.close();
        }
    }

    /** A fragment shown in the editor (toolbars). */
    public static class BaseFragment extends Fragment implements ActivityProvider {
        @Override
        public EditViewActivity getEditActivity() {
            FragmentActivity activity = getActivity();
            return activity instanceof EditViewActivity ? (EditViewActivity) activity : null;
        }
    }

    /** A makeup panel shown in one of the editor's panel slots. */
    public static class BasePanel extends Fragment implements ActivityProvider {
        @Override
        public EditViewActivity getEditActivity() {
            FragmentActivity activity = getActivity();
            return activity instanceof EditViewActivity ? (EditViewActivity) activity : null;
        }

        /** Panel states by beauty mode; they live as long as the editor. */
        protected Map<BeautyMode, PanelState> getPanelCache() {
            EditViewActivity activity = getEditActivity();
            return activity != null ? activity.panelCache : new EnumMap<BeautyMode, PanelState>(BeautyMode.class);
        }

        private static com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ImageStateNotifier imageStateNotifier;

        /** Panels hear the status manager's image state changes through this one notifier. */
        protected final synchronized com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ImageStateNotifier getImageStateNotifier() {
            if (imageStateNotifier == null) {
                final com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ImageStateNotifier notifier = new com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.ImageStateNotifier();
                StatusManager.getInstance().addImageStateListener(notifier::notifyListeners);
                imageStateNotifier = notifier;
            }
            return imageStateNotifier;
        }

        /** The editor's top bar; hidden while a panel covers it. */
        protected final TopMenu getTopMenu() {
            return new TopMenu(this);
        }

        /** Shows the busy indicator until the session is closed. */
        public final BusySession newBusySession() {
            EditViewActivity activity = getEditActivity();
            return activity != null ? activity.getBusySession() : BusySession.EMPTY;
        }

        /** As {@link #newBusySession()}; the indicator shows at once whatever the delay asked. */
        public final BusySession newBusySession(long delayMillis) {
            return newBusySession();
        }

        protected final ClickDebouncer getClickGuard() {
            EditViewActivity activity = getEditActivity();
            return activity != null ? activity.getClickGuard() : new ClickDebouncer();
        }

        /** Runs the task on the stylist; the future gives the task's result. */
        public ListenableFuture<BeautifierTaskInfo> applyStylist(com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.StylistTask stylistTask) {
            return com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.Stylist.getInstance().apply(stylistTask);
        }

        /** The panel is left: the editor goes back to look mode. */
        public void onPanelExit() {
            EditViewActivity activity = getEditActivity();
            if (activity != null) {
                activity.enterLookMode();
            }
        }

        /** Removes the panel from the editor's panel slots. */
        protected final void closePanel() {
            EditViewActivity activity = getEditActivity();
            if (activity != null) {
                activity.closePanels(null);
            }
        }
    }

    /** The top bar as a panel sees it: the panel it serves and whether it shows. */
    public static final class TopMenu {
        private final BasePanel host;

        TopMenu(BasePanel host) {
            this.host = host;
        }

        /** Nothing to keep: the top bar waits for no panel's task (TopToolBar.getTaskSource). */
        public void attach(BasePanel panel) {
        }

        public void setVisibility(int visibility) {
            EditViewActivity activity = host.getEditActivity();
            View bar = activity == null ? null : activity.findViewById(R.id.topToolBar);
            if (bar != null) {
                bar.setVisibility(visibility);
            }
        }
    }

    /** One panel slot: a container the editor puts a panel fragment into. */
    public final class PanelSlot {
        final FrameLayout container;

        PanelSlot(FrameLayout container) {
            this.container = container;
        }

        public void close() {
            Fragment panel = getSupportFragmentManager().findFragmentById(container.getId());
            if (panel != null) {
                getSupportFragmentManager().beginTransaction().remove(panel).commitAllowingStateLoss();
            }
            container.setVisibility(View.GONE);
        }
    }

    public final class Panels {
        public final PanelSlot firstPanel;
        public final PanelSlot secondPanel;

        Panels(PanelSlot firstPanel, PanelSlot secondPanel) {
            this.firstPanel = firstPanel;
            this.secondPanel = secondPanel;
        }
    }

    /** Shows the original photo while pressed. */
    public final View.OnTouchListener compareTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    showImage(originalBitmap);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    showImage(editedBitmap());
                    return true;
                default:
                    return true;
            }
        }
    };

    final Map<BeautyMode, PanelState> panelCache = new EnumMap<>(BeautyMode.class);
    private final BusySessions busySessions = new BusySessions();
    private final BehaviorSubject<Boolean> busySubject = BehaviorSubject.createDefault(false);
    private final PublishSubject<FaceChangeController.Source> faceChangeEvents = PublishSubject.create();
    private final PublishSubject<FineTunePageController.Source> fineTuneEvents = PublishSubject.create();
    private final List<ScanFaceObserver> scanFaceObservers = new ArrayList<>();
    private final StatusManager.FaceDetectListener faceDetectListener = (result, featurePair, taskInfo) ->
            onScanFaceComplete(StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId()), result != null);

    /** Prepares the edit for saving (the favourite button waits for it): the shown panel's task ends first. */
    SavePanel savePanel = () -> {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.BeautifierTaskSource
                    && fragment.isAdded() && !fragment.isHidden()) {
                return ((com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.BeautifierTaskSource) fragment).getTaskInfoFuture();
            }
        }
        return Futures.immediateFuture(null);
    };
    /** The view that shows the photo; the AI advisor editor supplies its own. */
    protected View imageViewer;
    private Panels panels;
    private View topBar;
    /** The top bar fragment the panels find (TopToolBar.of): it disables the bar's buttons while a panel works. */
    private TopToolBar topToolBar;
    private View favoriteButton;
    private View undoButton;
    private View redoButton;
    private boolean simpleMode;
    private boolean fineTuneMode;
    private boolean editingEnabled = true;
    private boolean lookMode = true;
    private boolean canUndo;
    private boolean canRedo;
    private boolean canSave;
    private boolean colorPickerMode;
    private EditingSessionPanel.SessionCloser manualModeCloser;
    private View detailButton;
    private View quickLaunchButton;
    private ImageStateInfo scannedImage;
    private boolean scanSucceeded;
    private boolean scanDone;
    private Bitmap originalBitmap;
    private volatile Bitmap resultBitmap;
    private BeautyMode currentBeautyMode = BeautyMode.UNDEFINED;
    /** The bottom toolbars: the feature menu and, above it while no feature panel is open, the looks. */
    private MakeupMenuBottomToolbar menuToolbar;
    private MakeupLooksBottomToolbar looksToolbar;
    private View looksBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusManager.getInstance().addFaceDetectListener(faceDetectListener);
        setupLayout();
        initViewer();
        initViews();
        initExtraViews();
        initExtraListeners();
        loadImage();
    }

    @Override
    protected void onDestroy() {
        busySessions.closeAll();
        StatusManager.getInstance().removeFaceDetectListener(faceDetectListener);
        scanFaceObservers.clear();
        super.onDestroy();
    }

    /** Builds the editor screen: top bar, photo, two panel slots. */
    protected void setupLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout bar = new LinearLayout(this);
        bar.setId(R.id.topToolBar);
        ImageButton back = new ImageButton(this);
        back.setImageResource(android.R.drawable.ic_menu_revert);
        back.setOnClickListener(v -> onBackAction());
        bar.addView(back);
        undoButton = addBarButton(bar, android.R.drawable.ic_menu_rotate);
        redoButton = addBarButton(bar, android.R.drawable.ic_menu_rotate);
        undoButton.setOnClickListener(v -> stepHistory(ImageStateChangedEvent.ActionDirection.UNDO));
        redoButton.setOnClickListener(v -> stepHistory(ImageStateChangedEvent.ActionDirection.REDO));
        favoriteButton = addBarButton(bar, android.R.drawable.btn_star);
        favoriteButton.setOnClickListener(new FavoriteButtonClickListener(this));
        detailButton = addBarButton(bar, android.R.drawable.ic_menu_info_details);
        detailButton.setVisibility(View.GONE);
        quickLaunchButton = addBarButton(bar, android.R.drawable.ic_menu_camera);
        quickLaunchButton.setVisibility(View.GONE);
        quickLaunchButton.setOnClickListener(v -> {
            ActivityHelper.startCameraActivity(this);
            finish();
        });
        topBar = bar;
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout imageArea = new FrameLayout(this);
        imageArea.setId(View.generateViewId());
        root.addView(imageArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));

        FrameLayout first = new FrameLayout(this);
        first.setId(View.generateViewId());
        FrameLayout second = new FrameLayout(this);
        second.setId(View.generateViewId());
        // The panels share the screen with the photo and scroll (taller than the screen, they left the photo no room).
        ScrollView panelArea = new ScrollView(this);
        LinearLayout slots = new LinearLayout(this);
        slots.setOrientation(LinearLayout.VERTICAL);
        slots.addView(second, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        slots.addView(first, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panelArea.addView(slots);
        panelArea.setVisibility(View.GONE);
        ViewGroup.OnHierarchyChangeListener shown = new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                panelArea.setVisibility(View.VISIBLE);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                panelArea.setVisibility(first.getChildCount() + second.getChildCount() > 1 ? View.VISIBLE : View.GONE);
            }
        };
        first.setOnHierarchyChangeListener(shown);
        second.setOnHierarchyChangeListener(shown);
        root.addView(panelArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
        panels = new Panels(new PanelSlot(first), new PanelSlot(second));

        looksBar = new FrameLayout(this);
        looksBar.setId(View.generateViewId());
        root.addView(looksBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout menuBar = new FrameLayout(this);
        menuBar.setId(View.generateViewId());
        root.addView(menuBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        looksToolbar = new MakeupLooksBottomToolbar();
        menuToolbar = new MakeupMenuBottomToolbar();
        topToolBar = new TopToolBar();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.topToolBar, topToolBar)
                .add(looksBar.getId(), looksToolbar)
                .add(menuBar.getId(), menuToolbar)
                .commitNow();
    }

    private View addBarButton(LinearLayout bar, int icon) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        bar.addView(button);
        return button;
    }

    /** Creates the view that shows the photo: the pan and zoom viewer the panels look up. */
    protected void initViewer() {
        PanZoomViewer view = new PanZoomViewer(this);
        view.setId(R.id.panZoomViewer);
        imageViewer = view;
    }

    protected void initViews() {
        if (imageViewer != null && imageViewer.getParent() == null && panels != null) {
            ViewGroup root = (ViewGroup) topBar.getParent();
            ViewGroup imageArea = (ViewGroup) root.getChildAt(1);
            imageArea.addView(imageViewer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The colour picker's before/after view goes over the photo.
            FrameLayout compare = new FrameLayout(this);
            compare.setId(R.id.compareView);
            imageArea.addView(compare, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    protected void initExtraViews() {
        updateEditButtons();
    }

    protected void initExtraListeners() {
        StatusManager.getInstance().updateEditViewButtons();
    }

    public void disableViewer() {
        if (imageViewer != null) {
            imageViewer.setEnabled(false);
        }
    }

    public View getPanZoomViewer() {
        return imageViewer;
    }

    public View getRenderer() {
        return resultBitmap == null ? null : imageViewer;
    }

    public Panels getPanels() {
        if (panels == null) {
            // A screen with its own layout (the AI advisor's) has no panel rows: its slots stay empty.
            panels = new Panels(new PanelSlot(new FrameLayout(this)), new PanelSlot(new FrameLayout(this)));
        }
        return panels;
    }

    public ClickDebouncer getClickGuard() {
        return getClickDebouncer();
    }

    /**
     * What to open: a content or file uri from the intent (shared image), else the picked photo's
     * path from the media database.
     */
    protected Object getImageSource() {
        Intent intent = getIntent();
        Uri stream = intent == null ? null : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            return stream;
        }
        return MediaHelper.getLegacyDao().getPath(StatusManager.getInstance().getImageId());
    }

    private void loadImage() {
        final Object source = getImageSource();
        addDisposable(Single.fromCallable(() -> decode(source))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    originalBitmap = bitmap;
                    resultBitmap = bitmap;
                    long imageId = StatusManager.getInstance().getImageId();
                    if (!ViewEngine.getInstance().hasImage(imageId)) {
                        ViewEngine.getInstance().putImage(imageId, new EngineImageInput(bitmap));
                    }
                    if (StatusManager.getInstance().getImageStateInfo(imageId) == null) {
                        StatusManager.getInstance().setImageState(ImageStateInfo.builder().imageId(imageId)
                                .imageWidth(bitmap.getWidth())
                                .imageHeight(bitmap.getHeight())
                                .orientation(UIImageOrientation.ImageRotate0)
                                .editDataHolder(new EditDataHolder(new DataEditCenter()))
                                .build(), new EngineImageInput(bitmap));
                    }
                    showImage(bitmap);
                    createCompletionConsumer().accept(bitmap);
                    scanFace();
                }, t -> Log.error(TAG, "load image failed: " + source, t)));
    }

    private Bitmap decode(Object source) throws Exception {
        if (source instanceof Uri) {
            try (InputStream in = getContentResolver().openInputStream((Uri) source)) {
                return checkDecoded(BitmapFactory.decodeStream(in), source);
            }
        }
        return checkDecoded(BitmapFactory.decodeFile(String.valueOf(source)), source);
    }

    private static Bitmap checkDecoded(Bitmap bitmap, Object source) throws IOException {
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }
        return bitmap;
    }

    private void showImage(Bitmap bitmap) {
        if (imageViewer instanceof ImageView && bitmap != null) {
            ((ImageView) imageViewer).setImageBitmap(bitmap);
        } else if (imageViewer instanceof ImageViewer && bitmap != null) {
            ((ImageViewer) imageViewer).setImageBitmap(bitmap);
        }
    }

    /** Runs once the photo is shown: the feature menu opens its first panel once the face is scanned. */
    protected Consumer<Object> createCompletionConsumer() {
        return image -> {
            StatusManager.getInstance().updateEditViewButtons();
            if (menuToolbar != null && menuToolbar.isAdded()) {
                menuToolbar.bindStatusListener();
            }
        };
    }

    /** Finds the faces on the photo; the scan observers hear the result (null: the scan failed). */
    private void scanFace() {
        StatusManager.getInstance().detectFaces(new VenusHelper.FaceDetectCallback() {
            @Override
            public void onDetectComplete(List<DetectedFace> faces) {
                ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
                Globals.postToUiThread(() -> onScanFaceComplete(info, !faces.isEmpty()));
            }

            @Override
            public void onDetectFailed() {
                Globals.postToUiThread(() -> onScanFaceComplete(null, false));
            }
        });
    }

    /** The edited photo, for saving it as a look. */
    public static Callable<Bitmap> resultBitmap() {
        return () -> {
            EditViewActivity activity = Globals.getInstance().getEditViewActivity();
            Bitmap bitmap = activity == null ? null : activity.editedBitmap();
            if (bitmap == null) {
                throw new IllegalStateException("no edited photo");
            }
            return bitmap;
        };
    }

    /** The edited photo: the view engine's image of it (the makeup's result), else the photo as loaded. */
    private Bitmap editedBitmap() {
        EngineImageInput edited = ViewEngine.getInstance().getImage(StatusManager.getInstance().getImageId());
        return edited != null && edited.getBitmap() != null ? edited.getBitmap() : resultBitmap;
    }

    /** A panel's finished makeup task is in the photo's history: editing is on again and the undo, redo and save buttons follow it. */
    public void onBeautifierTaskDone(BeautifierTaskInfo info) {
        StatusManager.getInstance().updateEditViewButtons();
        setEditingEnabled(true);
    }

    /** Undo or redo: the photo's history steps back or on, the photo (the stylist's edit) and the open panels take that state and the buttons follow it. */
    private void stepHistory(ImageStateChangedEvent.ActionDirection direction) {
        ImageEditState state = StatusManager.getInstance().getCurrentImageState();
        SessionState from = state.getCurrentState();
        SessionState to = direction == ImageStateChangedEvent.ActionDirection.UNDO ? state.undo() : state.redo();
        Stylist.setDataEditCenter(new DataEditCenter(to.getDataEditCenter()));
        if (BasePanel.imageStateNotifier != null) {
            BasePanel.imageStateNotifier.notifyListeners(new ImageStateChangedEvent(state.getImageId(), to, from, direction));
        }
        applyImageState(null);
    }

    /** A look was saved from the favourite button: the looks bar lists it. */
    public void onCustomLookSaved() {
        if (favoriteButton != null) {
            favoriteButton.setSelected(true);
        }
        if (looksToolbar != null && looksToolbar.isAdded()) {
            looksToolbar.reloadLookList();
        }
    }

    public void onLookNameChanged(String lookGuid) {
        Log.debug(TAG, "look name changed " + lookGuid);
        if (favoriteButton != null) {
            favoriteButton.setSelected(false);
        }
    }

    // ---- back ----

    @Override
    public void handleBackPressed() {
        onBackAction();
    }

    protected void onBackAction() {
        if (fineTuneMode) {
            closeEditMode();
            return;
        }
        performBack();
    }

    protected void performBack() {
        busySessions.closeAll();
        finish();
    }

    // ---- busy state ----

    public BusySessions getBusySessions() {
        return busySessions;
    }

    /**
     * A busy indicator; getBusySessionObservable() reports while any is open. Like the session it
     * holds it is a ViewOptions, so a panel can set it up (the hair dye panel anchors its own).
     */
    public BusySession getBusySession() {
        final BusySession session = acquireDefaultSession();
        final ViewOptions options = session instanceof ViewOptions ? (ViewOptions) session : ViewOptions.NO_OP;
        busySubject.onNext(true);
        return new ViewOptions() {
            @Override public void setMode(int viewMode) { options.setMode(viewMode); }
            @Override public void setAnchorView(View anchorView) { options.setAnchorView(anchorView); }
            @Override public void setWindowCallback(android.view.Window.Callback callback) { options.setWindowCallback(callback); }
            @Override public void setViews(Iterable<View> views) { options.setViews(views); }
            @Override public void setDialog(w.dialogs.OnBackPressedListener dialog) { options.setDialog(dialog); }
            @Override public void setVisible(boolean visible) { options.setVisible(visible); }
            @Override public void close() {
                session.close();
                busySubject.onNext(false);
            }
        };
    }

    public Observable<Boolean> getBusySessionObservable() {
        return busySubject;
    }

    // ---- face scan ----

    public void addScanFaceObserver(ScanFaceObserver observer) {
        if (scanDone) {
            observer.onScanFaceComplete(scannedImage, scanSucceeded);
            return;
        }
        scanFaceObservers.add(observer);
    }

    public void removeScanFaceObserver(ScanFaceObserver observer) {
        scanFaceObservers.remove(observer);
    }

    /** Tells the observers the face scan of the photo has ended; null when it failed. */
    private void onScanFaceComplete(ImageStateInfo imageInfo, boolean fullySucceeded) {
        scannedImage = imageInfo;
        scanSucceeded = fullySucceeded;
        scanDone = true;
        for (ScanFaceObserver observer : new ArrayList<>(scanFaceObservers)) {
            observer.onScanFaceComplete(imageInfo, fullySucceeded);
        }
    }

    public Observable<FaceChangeController.Source> getFaceChangeEvents() {
        return faceChangeEvents;
    }

    public Observable<FineTunePageController.Source> getFineTuneEvents() {
        return fineTuneEvents;
    }

    // ---- buttons and modes ----

    /**
     * Manual (fine-tune) mode: the panel's session is handed over and closed again when the user
     * leaves the mode (back, or closeEditMode()).
     */
    public void enterManualMode(EditingSessionPanel.SessionCloser closer) {
        manualModeCloser = closer;
        fineTuneMode = true;
        updateEditButtons();
    }

    public void closeEditMode() {
        if (!fineTuneMode) {
            return;
        }
        fineTuneMode = false;
        EditingSessionPanel.SessionCloser closer = manualModeCloser;
        manualModeCloser = null;
        if (closer != null) {
            closer.close();
        }
        updateEditButtons();
    }

    /** Editing is locked while a task runs (see setEditingEnabled). */
    public boolean isEditModeLocked() {
        return !editingEnabled;
    }

    /** The button back to the camera, shown when the editor was opened from quick launch. */
    public void setQuickLaunchShown(boolean shown) {
        if (quickLaunchButton != null) {
            quickLaunchButton.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the original or the edited photo, or hides it (while another view covers it). */
    public void updateViews(boolean showOriginal, boolean imageVisible) {
        showImage(showOriginal ? originalBitmap : editedBitmap());
        if (imageViewer != null) {
            imageViewer.setVisibility(imageVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void showDetailButton() {
        setDetailButtonVisibility(View.VISIBLE);
    }

    public void setDetailButtonVisibility(int visibility) {
        if (detailButton != null) {
            detailButton.setVisibility(visibility);
        }
    }

    /** While the colour picker shows, the bars are hidden (setBarsVisibility) and back restores them. */
    public void setColorPickerMode(boolean colorPickerMode) {
        this.colorPickerMode = colorPickerMode;
    }

    public void setBarsVisibility(int visibility) {
        if (topBar != null) {
            topBar.setVisibility(visibility);
        }
        if (panels != null) {
            panels.firstPanel.container.setVisibility(visibility);
        }
    }

    public void restoreBars() {
        setBarsVisibility(colorPickerMode ? View.GONE : View.VISIBLE);
    }

    /** Opens the panel of a makeup feature, as the feature menu does. */
    public void openEditor(MakeupMode makeupMode, BeautyMode beautyMode, String itemGuid) {
        Log.debug(TAG, "openEditor " + beautyMode + " " + itemGuid);
        enableLookMode(makeupMode == MakeupMode.LOOKS);
        StatusManager.getInstance().setBeautyMode(beautyMode);
        StatusManager.getInstance().setMakeupMode(makeupMode, true);
    }

    public void setTopBarShown(boolean shown) {
        if (topBar != null) {
            topBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public void setEditingEnabled(boolean enabled) {
        editingEnabled = enabled;
        updateEditButtons();
    }

    /** Look mode: the looks bar shows, and a long press on a look opens its menu (showLookMenu). */
    public void enableLookMode(boolean enabled) {
        lookMode = enabled;
        if (looksBar != null) {
            looksBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isInSimpleMode() {
        return simpleMode;
    }

    public boolean isFineTuneMode() {
        return fineTuneMode;
    }

    /** Applies the editing switch, the top bar's busy state and the last undo/redo/save states to the buttons. */
    public void updateEditButtons() {
        boolean enabled = editingEnabled && (topToolBar == null || !topToolBar.isBusy());
        if (undoButton != null) {
            undoButton.setEnabled(enabled && canUndo);
        }
        if (redoButton != null) {
            redoButton.setEnabled(enabled && canRedo);
        }
        if (favoriteButton != null) {
            favoriteButton.setEnabled(enabled && canSave);
        }
    }

    public void updateSimpleButtons(boolean canUndo, boolean canRedo) {
        this.canUndo = canUndo;
        this.canRedo = canRedo;
        updateEditButtons();
    }

    public void updateButtons(boolean canCompare, boolean canUndo, boolean canRedo, boolean canSave) {
        this.canUndo = canUndo;
        this.canRedo = canRedo;
        this.canSave = canSave;
        updateEditButtons();
    }

    // ---- image states ----

    /**
     * Saves the current photo's state with its current edit data as a new step of its undo history;
     * stateInfo only marks the kind of change (null: the current state as it is). With showBusy the
     * busy indicator covers the save.
     */
    public ListenableFuture<ImageStateInfo> saveImageState(boolean showBusy, ImageStateInfo stateInfo) {
        final BusySession busy = showBusy ? acquireDefaultSession() : BusySession.EMPTY;
        ImageStateInfo current = StatusManager.getInstance().getCurrentImageState().getImageStateInfo();
        ImageStateInfo info = stateInfo == null || current == null ? current : withEditData(current, stateInfo.type);
        if (info == null) {
            busy.close();
            return Futures.immediateFailedFuture(new IllegalStateException("no image state to save"));
        }
        ListenableFuture<ImageStateInfo> future = StatusManager.getInstance().saveImageStateAsync(info,
                StatusManager.getInstance().getOrCreateImageState(info.imageId).getCurrentStep());
        future.addListener(busy::close, MoreExecutors.directExecutor());
        return future;
    }

    /** The given state of the photo with the current edit data, as a change of the given kind. */
    private static ImageStateInfo withEditData(ImageStateInfo current, ImageStateInfo.Type type) {
        EditSnapshot editData = new EditSnapshot();
        editData.copyFrom(StatusManager.getInstance().getDataEditorState());
        return ImageStateInfo.builder().imageId(current.imageId)
                .imageWidth(current.imageWidth)
                .imageHeight(current.imageHeight)
                .orientation(current.orientation)
                .detectedFaces(current.getDetectedFaces())
                .trackedFaces(current.getTrackedFaces())
                .uiFaceInfo(current.getUiFaceInfo())
                .engineFaceInfo(current.getEngineFaceInfo())
                .faceIndex(current.faceIndex)
                .defaultName(current.getDefaultName())
                .editSnapshot(editData)
                .stateTag(current.getStateTag())
                .type(type)
                .build();
    }

    /**
     * Shows the given state of the photo (null: the current one) and refreshes the undo/redo
     * buttons for it.
     */
    public void applyImageState(ImageStateInfo stateInfo) {
        ImageEditState state = stateInfo == null
                ? StatusManager.getInstance().getCurrentImageState()
                : StatusManager.getInstance().getOrCreateImageState(stateInfo.imageId);
        if (stateInfo != null) {
            state.setImageState(stateInfo, state.getCurrentStep(), FineTuneToolBar.FineTuneTabType.NONE);
        }
        updateSimpleButtons(state.canUndo(), state.canRedo());
        StatusManager.getInstance().updateEditViewButtons();
    }

    // ---- buttons and panels ----

    /** Applies the visibilities the status sets; values it leaves unchanged stay as they are. */
    public void setButtonVisibility(EditViewStatus status) {
        applyVisibility(topBar, status.topBarVisibility);
        applyVisibility(undoButton, status.undoVisibility);
        applyVisibility(redoButton, status.redoVisibility);
        applyVisibility(quickLaunchButton, status.manualVisibility);
    }

    private static void applyVisibility(View view, int visibility) {
        if (view != null && visibility != EditViewStatus.UNCHANGED) {
            view.setVisibility(visibility);
        }
    }

    /** A button change asked for by a part of the editor that has no hold of this screen. */
    public void handleEditViewRequest(EditViewStatus request) {
        if (request != null) {
            setButtonVisibility(request);
        }
    }

    /** Starts showing the panel in the first panel slot; the caller commits. */
    public FragmentTransaction openPanel(Fragment panel) {
        panels.firstPanel.container.setVisibility(View.VISIBLE);
        return getSupportFragmentManager().beginTransaction().replace(panels.firstPanel.container.getId(), panel);
    }

    /** A feature panel was entered: look mode ends while it is open. */
    public void onPanelEntered(BeautyMode beautyMode) {
        currentBeautyMode = beautyMode;
        enableLookMode(beautyMode == null || beautyMode == BeautyMode.UNDEFINED);
        if (looksBar != null) {
            looksBar.setVisibility(lookMode ? View.VISIBLE : View.GONE);
        }
    }

    /** Closes both panel slots, then runs onClosed. */
    public void closePanels(Runnable onClosed) {
        panels.secondPanel.close();
        panels.firstPanel.close();
        if (onClosed != null) {
            onClosed.run();
        }
    }

    /** Back to the looks: no feature panel, editing and the top bar back on. */
    public void enterLookMode() {
        currentBeautyMode = BeautyMode.UNDEFINED;
        if (looksBar != null) {
            looksBar.setVisibility(View.VISIBLE);
        }
        enableLookMode(true);
        setTopBarShown(true);
        setEditingEnabled(true);
    }

    /**
     * The long-press menu of a look: toggles it as a favourite. dialogType carries the menu flags
     * of the look (32: may be added, 64: may be removed).
     */
    public void showLookMenu(boolean favorite, int dialogType, final LookMenuListener listener) {
        Log.debug(TAG, "showLookMenu favorite=" + favorite + " type=" + dialogType);
        if (!lookMode) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .withDefaultStyle()
                .withoutTitle()
                .setMessage(favorite ? R.string.dialog_Delete : R.string.create_my_look)
                .setPositiveButton(R.string.dialog_Ok, (DialogInterface d, int which) -> {
                    d.dismiss();
                    listener.onFavoriteClicked();
                })
                .setNegativeButton(R.string.dialog_Cancel, (DialogInterface d, int which) -> d.dismiss())
                .setOnDismissListener(d -> listener.onDismissed())
                .show();
        if (dialog.isShowing()) {
            listener.onShown();
        }
    }
}
