/*
 * Fires after the long-press delay and, when the pressed look passes the openability checks, shows
 * the look menu on EditViewActivity with a type chosen from editability, ownership and purchase
 * state. Around the menu it dispatches a synthetic up and then a synthetic down built from the
 * stored touch. It also holds the favorite actions: adding or removing a favorite through
 * PanelDataCenter with results on the main thread, then refreshing adapter, panel and scroll
 * position, with removal in user mode handed to a list reload that repairs the selection. Position
 * and touch are read from the touch listener at the moment each step runs.
 */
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

    /**
     * Shared with the touch listener; its position and touchEvent fields may change between
     * posting and running.
     */
    final LookItemTouchListener touchListener;

    LookLongPressRunnable(LookItemTouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public void run() {
        if(this.canOpenLook()) {
            // Looked up in the toolbar's lookItems, separate from the adapter queries below; a
            // null result ends the run before any event is dispatched.
            LookEntry look = LooksImageAdapter.getLook(this.touchListener.toolbar.lookItems, this.touchListener.position);
            Activity activity = this.touchListener.toolbar.getActivity();
            // The dialog is skipped if the look is gone or the activity or fragment is no longer
            // alive.
            if(look == null || !ActivityUtils.isAlive(activity) || !ActivityUtils.isAlive(this.touchListener.toolbar)) {
                return;
            }

            // Send ACTION_UP before showing the dialog and ACTION_DOWN after it
            activity.dispatchTouchEvent(MotionEvent.obtain(this.touchListener.touchEvent.getDownTime(), this.touchListener.touchEvent.getEventTime(), MotionEvent.ACTION_UP, this.touchListener.touchEvent.getX(), this.touchListener.touchEvent.getY(), this.touchListener.touchEvent.getMetaState()));
            LooksImageAdapter.LookItem lookItem = this.touchListener.toolbar.getAdapter().getLookItem(this.touchListener.position);
            boolean editable = this.touchListener.toolbar.getAdapter().isEditable(this.touchListener.position);
            // Editable looks get type 64 if they are the user's own and 96 otherwise.
            if(editable) {
                this.showConfirmDialog(this.touchListener.toolbar.getAdapter().isUserLook(this.touchListener.position)?64:96);
            } else if(IAPInfo.getInstance().isPurchased() && lookItem != null && lookItem.isPremium()) {
                this.showConfirmDialog(64);
            } else if(!look.isDefault() && lookItem != null && (!lookItem.isPaid() && !lookItem.isPremium() || IAPInfo.getInstance().isPurchased())) {
                this.showConfirmDialog(32);
            }

            // Built from the stored touch's down time, event time, coordinates and meta state,
            // matching the synthetic up above.
            activity.dispatchTouchEvent(MotionEvent.obtain(this.touchListener.touchEvent.getDownTime(), this.touchListener.touchEvent.getEventTime(), MotionEvent.ACTION_DOWN, this.touchListener.touchEvent.getX(), this.touchListener.touchEvent.getY(), this.touchListener.touchEvent.getMetaState()));
        }
    }

    /**
     * Positions -1 (no touch) and 0 (the first item) never open a menu.
     */
    private boolean canOpenLook() {
        boolean validPosition = this.touchListener.position != -1 && this.touchListener.position != 0;
        if(!validPosition) {
            return false;
        } else {
            YMKPrimitiveData.LookPrimitive lookData = this.touchListener.toolbar.getAdapter().getLookData(this.touchListener.position);
            // Looks not yet downloaded cannot be opened.
            if(lookData.isDownloadable() && !lookData.isDownloaded()) {
                return false;
            }

            LooksImageAdapter.LookItem lookItem = this.touchListener.toolbar.getAdapter().getLookItem(this.touchListener.position);
            // Paid looks need a purchase; a purchased premium look is allowed even if it would
            // fail the update check below.
            if(lookItem != null && lookItem.isPaid() && !IAPInfo.getInstance().isPurchased()) {
                return false;
            }

            // A purchased premium look returns true here without the update check, while a free
            // look that is updatable and not downloaded reaches the last line and returns false.
            if(lookItem != null && lookItem.isPremium() && IAPInfo.getInstance().isPurchased()) {
                return true;
            }

            // An updatable look that is not downloaded is blocked.
            return !(lookData.isUpdatable().booleanValue() && !lookData.isDownloaded().booleanValue());
        }
    }

    private void showConfirmDialog(int dialogType) {
        // The look menu exists only on EditViewActivity; other hosts show nothing.
        if(this.touchListener.toolbar.getActivity() instanceof EditViewActivity) {
            // Read once when the menu opens and passed to the callbacks, so they act on the state
            // shown to the user.
            boolean favorite = this.touchListener.toolbar.getAdapter().isFavorite(this.touchListener.position);
            ((EditViewActivity)this.touchListener.toolbar.getActivity()).showLookMenu(favorite, dialogType, new LookMenuCallbacks(this, favorite));
        }

    }

    /**
     * The analytics event is sent before the guid check, so it goes out even when nothing is
     * stored.
     */
    final void addLookToFavorite() {
        (new YMKSavingPageEvent(YMKSavingPageEvent.Operation.LONG_PRESS_TO_FAVORITE)).send();
        // Uses the listener's current position, which a later touch may have overwritten.
        String lookGuid = this.touchListener.toolbar.getAdapter().getLookData(this.touchListener.position).getGuid();
        // An empty guid cannot be stored as a favorite, so nothing is sent.
        if(!TextUtils.isEmpty(lookGuid)) {
            // The subscription is handed to the toolbar and results are delivered on the main
            // thread before the UI is touched.
            this.touchListener.toolbar.addDisposable(PanelDataCenter.addFavoriteLook(lookGuid).observeOn(AndroidSchedulers.mainThread()).subscribe(favoriteLook -> {
                this.onFavoriteAdded(lookGuid, favoriteLook);
            }, error -> {
                onAddToFavoriteError(error);
            }));
        }
    }

    private void onFavoriteAdded(String lookGuid, FavoriteLook favoriteLook) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "addToFavorite succeed favoriteLookInfo: " + favoriteLook.getInfo());
        // The adapter gains the favorite before the favorite state is updated and the looks are
        // reloaded with true.
        this.touchListener.toolbar.getAdapter().addFavorite(favoriteLook.getInfo());
        this.touchListener.toolbar.updateFavoriteState();
        this.refreshLooks(true);
        // Ownership is read after the refresh, at the listener's current position.
        YMKApplyBaseEvent.FavoriteUse favoriteUse = this.touchListener.toolbar.getAdapter().isUserLook(this.touchListener.position)?YMKApplyBaseEvent.FavoriteUse.MY_LOOK:YMKApplyBaseEvent.FavoriteUse.PF_LOOK;
        MakeupLooksBottomToolbar.logFavoriteUse(lookGuid, favoriteUse);
        // Sets the general favorite red dot, then asynchronously the live look red dot if the look
        // is a single live look.
        this.updateRedDotPreference(lookGuid);
    }

    private static void onAddToFavoriteError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "addToFavorite error: ", error);
    }

    private void updateRedDotPreference(String lookGuid) {
        // The general dot is set right away; only the live-look dot waits for the query.
        PreferenceHelper.setLookFavoriteRedDot(true);
        this.touchListener.toolbar.addDisposable(PanelDataCenter.isLiveLookSingle(lookGuid).observeOn(AndroidSchedulers.mainThread()).subscribe(LookLongPressRunnable::onLiveLookChecked, LookLongPressRunnable::onRedDotError));
    }

    private static void onLiveLookChecked(Boolean liveLook) throws Exception {
        Log.debug("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle succeed isLiveLook: " + liveLook);
        // A false result leaves the live-look dot as it was.
        if(liveLook.booleanValue()) {
            PreferenceHelper.setLiveLookFavoriteRedDot(true);
        }

    }

    private static void onRedDotError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "updateRedDotPreference isLiveLookSingle error: ", error);
    }

    /**
     * Follows the same pattern as adding: event sent first, and an empty guid skips the request.
     */
    final void removeLookFromFavorite() {
        (new YMKSavingPageEvent(YMKSavingPageEvent.Operation.REMOVE_FROM_FAVORITE)).send();
        String lookGuid = this.touchListener.toolbar.getAdapter().getLookData(this.touchListener.position).getGuid();
        if(!TextUtils.isEmpty(lookGuid)) {
            this.touchListener.toolbar.addDisposable(PanelDataCenter.removeFavoriteLook(lookGuid).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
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
        // For example a result of (true, null) counts as removed with no reload, and (null, true)
        // as not removed, so nothing below runs.
        Log.debug("MakeupLooksBottomToolbar", "removeFromFavorite succeed: " + removed);
        if(removed) {
            // Read before removeFavorite changes the adapter, so it reflects the look as it was
            // when pressed.
            boolean userLook = this.touchListener.toolbar.getAdapter().isUserLook(this.touchListener.position);
            this.touchListener.toolbar.getAdapter().removeFavorite(lookGuid);
            // In user mode the removed item leaves the list, so positions and selection must be
            // adjusted.
            if(this.isUserMode()) {
                this.removeFavoriteAt(this.touchListener.position, userLook);
            } else if(reload) {
                this.refreshLooks(false);
            } else {
                this.touchListener.toolbar.getAdapter().refresh();
                this.touchListener.toolbar.updatePanel(true);
                this.touchListener.toolbar.scrollToSelected(true);
            }

            // Logged only after a successful removal.
            MakeupLooksBottomToolbar.logFavoriteUse(lookGuid, YMKApplyBaseEvent.FavoriteUse.NO);
        }

    }

    private static void onRemoveFavoriteError(Throwable error) throws Exception {
        Log.error("MakeupLooksBottomToolbar", "removeFromFavorite error: ", error);
    }

    private boolean isUserMode() {
        return this.touchListener.toolbar.getMode() == LooksImageAdapter.Mode.USER;
    }

    private void removeFavoriteAt(int position, boolean userLook) {
        // Captured now because the reload handler compares it with the removed position after the
        // lists change.
        int selectedPosition = this.touchListener.toolbar.getAdapter().getSelectedPosition();
        Log.debug("MakeupLooksBottomToolbar", "Favorite remove position:" + position + ", selected position:" + selectedPosition);
        // Look lists load on the io scheduler and are handled on the main thread; the selected
        // position is captured before the reload.
        this.touchListener.toolbar.addDisposable(this.touchListener.toolbar.getAdapter().loadLookLists(false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new FavoriteRemovalReloadConsumer(this, position, selectedPosition, userLook), new FavoriteRemovalReloadErrorConsumer(this, position)));
    }

    /**
     * Shared by add and remove; the flag goes to the toolbar's reloadLooks, and adapter, panel and
     * scroll position are refreshed after it.
     */
    private void refreshLooks(boolean reload) {
        this.touchListener.toolbar.reloadLooks(reload);
        this.touchListener.toolbar.getAdapter().refresh();
        this.touchListener.toolbar.updatePanel(true);
        this.touchListener.toolbar.scrollToSelected(true);
    }
}
