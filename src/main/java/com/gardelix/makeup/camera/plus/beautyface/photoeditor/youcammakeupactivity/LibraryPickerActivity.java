/*
 * Builds the picker screen in code: a top bar above a library view that fills the rest, with both
 * fragments added only on a fresh start. At creation it clears the previous edit state and starts
 * loading sample photos on an io thread, logging the first sample id when done. When a photo is
 * picked, onPhotoPicked registers it in StatusManager under a new session, starts the editor with
 * the target page and closes. Subclasses change the target page, editor class, intent extras and
 * camera button through the protected hooks.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.LibraryViewFragment;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker.TopBarFragment;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Lets the user pick a photo from the gallery (albums, then photos) and opens it in the editor.
 * The sample photos are prepared in the background so the picker can offer them too.
 */
public class LibraryPickerActivity extends BaseFragmentActivity {

    private static final String TAG = "activity.LibraryPickerActivity";
    /**
     * Intent extra that carries State.targetPage to the editor.
     */
    public static final String EXTRA_PICKER_STATE = "LIBRARY_PICKER_STATE";

    /** Where a picked photo goes: the name of the editor page, passed on to it. */
    public static class State {
        final String targetPage;

        public State(String targetPage) {
            this.targetPage = targetPage;
        }
    }

    /**
     * Shared between SamplePhotosLoader on the io thread and the completion log on the main
     * thread.
     */
    private final AtomicReference<Long> firstSampleId = new AtomicReference<>();
    private State state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createState runs first, so a subclass override decides the target page before anything
        // else happens.
        state = createState();
        clearEditSession();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout topBarContainer = new FrameLayout(this);
        topBarContainer.setId(View.generateViewId());
        FrameLayout libraryContainer = new FrameLayout(this);
        // A fixed id, unlike the top bar's generated one, so handleBackPressed can find the
        // library fragment by R.id.fragment_library_view.
        libraryContainer.setId(R.id.fragment_library_view);
        root.addView(topBarContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the library all the height the top bar leaves.
        root.addView(libraryContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
        setContentView(root);
        // On recreation the fragment manager restores the fragments, so adding them again would
        // make duplicates.
        if (savedInstanceState == null) {
            TopBarFragment topBar = new TopBarFragment();
            topBar.setCameraAllowed(isCameraAllowed());
            getSupportFragmentManager().beginTransaction()
                    .add(topBarContainer.getId(), topBar)
                    .add(R.id.fragment_library_view, new LibraryViewFragment())
                    .commit();
        }

        // The loader's subscription joins the activity's disposables; a failure is only logged.
        addDisposable(Completable.create(new SamplePhotosLoader(firstSampleId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Log.debug(TAG, "sample photos ready, first=" + firstSampleId.get()),
                        t -> Log.error(TAG, "sample photos failed", t)));
    }

    protected State createState() {
        // The default target page is "editView"; subclasses return their own State.
        return new State("editView");
    }

    /** Starts editing the picked photo. */
    public void onPhotoPicked(long imageId) {
        // A new random session ties both StatusManager calls together: the list holds only this
        // image, and it also becomes the current one.
        UUID session = UUID.randomUUID();
        StatusManager.getInstance().setImageIds(Collections.singletonList(imageId), session);
        StatusManager.getInstance().setImageId(imageId, session);
        Intent intent = new Intent(getApplicationContext(), getEditViewActivityClass())
                .putExtra(EXTRA_PICKER_STATE, state.targetPage);
        prepareEditIntent(intent);
        startActivity(intent);
        // finish takes the picker off the back stack once the editor has been started.
        finish();
    }

    /** Back from an album's photos shows the albums; from the albums it leaves the picker. */
    @Override
    public void handleBackPressed() {
        LibraryViewFragment library = (LibraryViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
        // The selected path is cleared and the picker left only when the fragment does not consume
        // the press.
        if (library != null && library.handleBackPressed()) {
            return;
        }
        clearSelectedPath();
        super.handleBackPressed();
    }

    /** Drops what the last edit left, so the picked photo starts a fresh session. */
    protected void clearEditSession() {
        // The image states are cleared along with the selected path, so nothing from an earlier
        // edit carries into the new session.
        StatusManager.getInstance().clearImageStates();
        Globals.getInstance().setSelectedPath(null);
    }

    /** The editor closes the other screens when it ends. */
    protected void prepareEditIntent(Intent intent) {
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", true);
    }

    protected void clearSelectedPath() {
        Globals.getInstance().setSelectedPath(null);
    }

    protected Class<?> getEditViewActivityClass() {
        // Subclasses return another editor class here; onPhotoPicked starts whichever class this
        // returns.
        return EditViewActivity.class;
    }

    /** The top bar's camera button (to the launcher's camera) shows in the app's own picker. */
    protected boolean isCameraAllowed() {
        return true;
    }
}
