/*
 * Saves the edited photo as a favourite look in two stages. onClick opens a default busy session
 * and asks the activity's save panel to prepare the save. FavoritePrepareSaveCallback, reached
 * only through the permission guard, closes that session and calls saveCustomLook. saveCustomLook
 * then opens a second busy session, renders the result bitmap and stores the current edit as a
 * custom look on an io thread. Back on the main thread it tells the activity and sets the
 * saved-look preference. Both stages work on the same EditViewActivity held in activity.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.graphics.Bitmap;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.ShareLookTemplates;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.BusySession;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Click handler for the favorite icon on the edit screen; it saves the current edit as a custom
 * look.
 */
class FavoriteButtonClickListener implements View.OnClickListener
{
    /**
     * The hosting edit screen, which supplies the save panel, the busy sessions and the
     * disposables; FavoritePrepareSaveCallback calls back into saveCustomLook through this
     * listener.
     */
    final EditViewActivity activity;
    
    FavoriteButtonClickListener(final EditViewActivity activity) {
        this.activity = activity;
    }
    
    /**
     * Builds the look from the result bitmap on an RxJava io thread and reports back on the main
     * thread.
     */
    final void saveCustomLook() {
        // The analytics event is sent before any work starts, so it is recorded even when the save
        // later fails.
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.ADD_TO_FAVORITE).send();
        // Opened here and closed only in the finally action below, so success and failure both
        // release it.
        final BusySession busySession = this.activity.acquireSession(0L, 0);
        // The callable from EditViewActivity.resultBitmap produces the bitmap. Because
        // subscribeOn(io) sits below it, both that callable and addCustomLook start on an io
        // thread, while observeOn(main) moves doFinally and both subscribe consumers to the main
        // thread. The returned Disposable is handed to the activity.
        this.activity.addDisposable(Single.fromCallable(EditViewActivity.resultBitmap()).flatMap(new Function<Bitmap, SingleSource<String>>() {
            @Override
            public SingleSource<String> apply(final Bitmap bitmap) throws Exception {
                // The same fresh GUID is passed as both the id and the name of the look.
                final String lookId = TemplateUtils.createGuid();
                // Wraps the kernel's current edit result; this same instance gets its flags
                // changed in doOnSuccess and is then handed to the image state's data store.
                final DataEditCenter dataEditCenter = new DataEditCenter(KernelAccess.currentEditResult());
                // On success the look id is recorded, the edit state is marked saved and
                // unmodified, and it is stored under that id.
                return PanelDataCenter.addCustomLook(lookId, lookId, bitmap, PanelDataCenter.SupportMode.EDIT, dataEditCenter, true).doOnSuccess(new Consumer<String>() {
                    // doOnSuccess runs before the downstream consumers, so the look is recorded
                    // and the edit state stored before the activity hears of the saved look.
                    @Override
                    public void accept(final String s) throws Exception {
                        Log.debug("EDIT_SAVE_CUSTOM_LOOK_TAG", "PanelDataCenter.addCustomLook onSuccess lookID: " + s);
                        ShareLookTemplates.saveNewLook(s);
                        dataEditCenter.setLookSaved(true);
                        dataEditCenter.setModified(false);
                        dataEditCenter.setSavedLookGuid(s);
                        // The three setters above must run before this save, or the stored edit
                        // state would not carry the saved flag, the cleared modified flag and the
                        // look id.
                        KernelAccess.currentImageState().getDataStore().save(dataEditCenter);
                        // The look id and the MY_LOOK favourite use are set through static setters
                        // on YMKApplyBaseEvent, not on one event instance.
                        YMKApplyBaseEvent.setLookGuid(s);
                        YMKApplyBaseEvent.setFavoriteUse(YMKApplyBaseEvent.FavoriteUse.MY_LOOK);
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doFinally(new Action() {
            @Override
            public void run() {
                busySession.close();
            }
        }).subscribe(new Consumer<String>() {
            @Override
            public void accept(final String s) throws Exception {
                Log.debug("EDIT_SAVE_CUSTOM_LOOK_TAG", "saveCustomLook onSuccess lookID: " + s);
                // The preference flag is set only after the activity has been told of the saved
                // look.
                FavoriteButtonClickListener.this.activity.onCustomLookSaved();
                PreferenceHelper.setCustomLookSaved(true);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable t) throws Exception {
                // A failure is only logged here; the busy session is still closed by the finally
                // action.
                Log.error("EDIT_SAVE_CUSTOM_LOOK_TAG", "saveCustomLook onFailure: ", t);
            }
        }));
    }
    
    @Override
    public void onClick(final View view) {
        // Without a save panel there is nothing to prepare, so the click does nothing.
        if (this.activity.savePanel == null) {
            return;
        }
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.FAVORITE_ICON_CLICK).send();
        // This default session is separate from the one saveCustomLook opens, and the callback
        // closes it on both success and failure before any saving starts.
        final BusySession busySession = this.activity.acquireDefaultSession();
        // The callback runs only through the permission guard and receives the busy session so it
        // can close it.
        FutureUtils.addCallback(this.activity.savePanel.prepareSave(), PermissionChecker.wrap(PermissionChecker.forActivity(this.activity), new FavoritePrepareSaveCallback(this, busySession)));
    }
}
