package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.toolbar;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKApplyBaseEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSavingPageEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.favorite.FavoriteLook;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap.IAPInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LookEntry;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.lookspanel.LooksImageAdapter;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Long-press action posted by the touch listener; opens the look menu when the item allows it.
 */
class LookLongPressRunnable implements Runnable {

    final LookItemTouchListener this$1;

    LookLongPressRunnable(LookItemTouchListener listener) {
        this.this$1 = listener;
    }

    @Override
    public void run() {
        if(this.canOpenLook()) {
            LookEntry look = LooksImageAdapter.getLook(this.this$1.toolbar.lookItems, this.this$1.position);
            Activity activity = this.this$1.toolbar.getActivity();
            // The dialog is skipped if the look is gone or the activity or fragment is no longer
            // alive.
            if(look == null || !ActivityUtils.isAlive(activity) || !ActivityUtils.isAlive(this.this$1.toolbar)) {
                return;
            }

            // Send ACTION_UP before showing the dialog and ACTION_DOWN after it
            activity.dispatchTouchEvent(MotionEvent.obtain(this.this$1.touchEvent.getDownTime(), this.this$1.touchEvent.getEventTime(), 1, this.this$1.touchEvent.getX(), this.this$1.touchEvent.getY(), this.this$1.touchEvent.getMetaState()));
            LooksImageAdapter.LookItem lookItem = this.this$1.toolbar.getAdapter().getLookItem(this.this$1.position);
            boolean editable = this.this$1.toolbar.getAdapter().isEditable(this.this$1.position);
            // Editable looks get type 64 if they are the user's own and 96 otherwise.
            if(editable) {
                this.showConfirmDialog(this.this$1.toolbar.getAdapter().isUserLook(this.this$1.position)?64:96);
            } else if(IAPInfo.getInstance().isPurchased() && lookItem != null && lookItem.isPremium()) {
                this.showConfirmDialog(64);
            } else if(!look.isDefault() && lookItem != null && (!lookItem.isPaid() && !lookItem.isPremium() || IAPInfo.getInstance().isPurchased())) {
                this.showConfirmDialog(32);
            }

            activity.dispatchTouchEvent(MotionEvent.obtain(this.this$1.touchEvent.getDownTime(), this.this$1.touchEvent.getEventTime(), 0, this.this$1.touchEvent.getX(), this.this$1.touchEvent.getY(), this.this$1.touchEvent.getMetaState()));
        }
    }

    /**
     * Positions -1 (no touch) and 0 (the first item) never open a menu.
     */
    private boolean canOpenLook() {
        boolean validPosition = this.this$1.position != -1 && this.this$1.position != 0;
        if(!validPosition) {
            return false;
        } else {
            YMKPrimitiveData.LookPrimitive lookData = this.this$1.toolbar.getAdapter().getLookData(this.this$1.position);
            // Looks not yet downloaded cannot be opened.
            if(lookData.isDownloadable() && !lookData.isDownloaded()) {
                return false;
            }

            LooksImageAdapter.LookItem lookItem = this.this$1.toolbar.getAdapter().getLookItem(this.this$1.position);
            // Paid looks need a purchase; a purchased premium look is allowed even if it would
            // fail the update check below.
            if(lookItem != null && lookItem.isPaid() && !IAPInfo.getInstance().isPurchased()) {
                return false;
            }

            if(lookItem != null && lookItem.isPremium() && IAPInfo.getInstance().isPurchased()) {
                return true;
            }

            // An updatable look that is not downloaded is blocked.
            return !(lookData.isUpdatable().booleanValue() && !lookData.isDownloaded().booleanValue());
        }
    }

    private void showConfirmDialog(int dialogType) {
        // The look menu exists only on EditViewActivity; other hosts show nothing.
        if(this.this$1.toolbar.getActivity() instanceof EditViewActivity) {
            boolean favorite = this.this$1.toolbar.getAdapter().isFavorite(this.this$1.position);
            ((EditViewActivity)this.this$1.toolbar.getActivity()).showLookMenu(favorite, dialogType, new LookMenuCallbacks(this, favorite));
        }

    }

    final void addLookToFavorite() {
        (new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE)).send();
        String lookGuid = this.this$1.toolbar.getAdapter().getLookData(this.this$1.position).getGuid();
        // An empty guid cannot be stored as a favorite, so nothing is sent.
        if(!TextUtils.isEmpty(lookGuid)) {
            // The subscription is handed to the toolbar and results are delivered on the main
            // thread before the UI is touched.
            this.this$1.toolbar.addDisposable(PanelDataCenter.addFavoriteLook(lookGuid).observeOn(AndroidSchedulers.mainThread()).subscribe(favoriteLook -> {
                this.onFavoriteAdded(lookGuid, favoriteLook);
            }, error -> {
                onAddToFavoriteError(error);
            }));
        }
    }

    private void onFavoriteAdded(String lookGuid, FavoriteLook favoriteLook) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + favoriteLook.getInfo());
        this.this$1.toolbar.getAdapter().addFavorite(favoriteLook.getInfo());
        this.this$1.toolbar.updateFavoriteState();
        this.refreshLooks(true);
        YMKApplyBaseEvent.FavoriteUse favoriteUse = this.this$1.toolbar.getAdapter().isUserLook(this.this$1.position)?YMKApplyBaseEvent.FavoriteUse.MY_LOOK:YMKApplyBaseEvent.FavoriteUse.PF_LOOK;
        MakeupLooksBottomToolbar.logFavoriteUse(lookGuid, favoriteUse);
        // Sets the general favorite red dot, then asynchronously the live look red dot if the look
        // is a single live look.
        this.updateRedDotPreference(lookGuid);
    }

    private static void onAddToFavoriteError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "addToFavorite error: ", error);
    }

    private void updateRedDotPreference(String lookGuid) {
        PreferenceHelper.setLookFavoriteRedDot(true);
        this.this$1.toolbar.addDisposable(PanelDataCenter.isLiveLookSingle(lookGuid).observeOn(AndroidSchedulers.mainThread()).subscribe(LookLongPressRunnable::onLiveLookChecked, LookLongPressRunnable::onRedDotError));
    }

    private static void onLiveLookChecked(Boolean liveLook) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + liveLook);
        if(liveLook.booleanValue()) {
            PreferenceHelper.setLiveLookFavoriteRedDot(true);
        }

    }

    private static void onRedDotError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", error);
    }

    final void removeLookFromFavorite() {
        (new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE)).send();
        String lookGuid = this.this$1.toolbar.getAdapter().getLookData(this.this$1.position).getGuid();
        if(!TextUtils.isEmpty(lookGuid)) {
            this.this$1.toolbar.addDisposable(PanelDataCenter.removeFavoriteLook(lookGuid).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                this.onFavoriteRemoved(lookGuid, result);
            }, error -> {
                onRemoveFavoriteError(error);
            }));
        }
    }

    private void onFavoriteRemoved(String lookGuid, Pair result) throws Exception {
        // A null first element counts as not removed.
        boolean removed = result.first != null && ((Boolean)result.first).booleanValue()?true:false;
        // A null second element counts as no reload.
        boolean reload = result.second != null && ((Boolean)result.second).booleanValue()?true:false;
        Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + removed);
        if(removed) {
            boolean userLook = this.this$1.toolbar.getAdapter().isUserLook(this.this$1.position);
            this.this$1.toolbar.getAdapter().removeFavorite(lookGuid);
            // In user mode the removed item leaves the list, so positions and selection must be
            // adjusted.
            if(this.isUserMode()) {
                this.removeFavoriteAt(this.this$1.position, userLook);
            } else if(reload) {
                this.refreshLooks(false);
            } else {
                this.this$1.toolbar.getAdapter().refresh();
                this.this$1.toolbar.updatePanel(true);
                this.this$1.toolbar.scrollToSelected(true);
            }

            MakeupLooksBottomToolbar.logFavoriteUse(lookGuid, YMKApplyBaseEvent.FavoriteUse.NO);
        }

    }

    private static void onRemoveFavoriteError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "removeFromFavorite error: ", error);
    }

    private boolean isUserMode() {
        return this.this$1.toolbar.getMode() == LooksImageAdapter.Mode.USER;
    }

    private void removeFavoriteAt(int position, boolean userLook) {
        int selectedPosition = this.this$1.toolbar.getAdapter().getSelectedPosition();
        Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
        // Look lists load on the io scheduler and are handled on the main thread; the selected
        // position is captured before the reload.
        this.this$1.toolbar.addDisposable(this.this$1.toolbar.getAdapter().loadLookLists(false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new FavoriteRemovalReloadConsumer(this, position, selectedPosition, userLook), new FavoriteRemovalReloadErrorConsumer(this, position)));
    }

    private void refreshLooks(boolean reload) {
        this.this$1.toolbar.reloadLooks(reload);
        this.this$1.toolbar.getAdapter().refresh();
        this.this$1.toolbar.updatePanel(true);
        this.this$1.toolbar.scrollToSelected(true);
    }
}
