/*
 * Supports the launcher page: builds the brand wall address from the server URL, tests whether
 * brand data holds any brand, keeps per-badge "seen" flags in the shared key-value store, and
 * wires promotion tiles to the link stored for their number. Badge flags and tile links live under
 * their own key prefixes in that store, so they cannot clash with other entries. setupPromoteTile
 * reads the link afresh each time it runs.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cyberlink.beautycircle.model.network.BrandWallInfo;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.pf.common.database.KeyValueStore;

/**
 * Helpers of the launcher page: the brand wall entry, the promotion tiles and the "new" badges
 * of tiles.
 */
public final class LauncherUtility {

    public static final int PROMOTE_TILE_1 = 1;
    public static final int PROMOTE_TILE_2 = 2;

    private static final String PROMOTE_TILE_LINK_PREFIX = "LAUNCHER_PROMOTE_TILE_LINK_";
    private static final String BADGE_SEEN_PREFIX = "LAUNCHER_BADGE_SEEN_";

    private LauncherUtility() {
    }

    /** What a promotion tile does when tapped. */
    public interface TileAction {
        void perform(Activity activity);
    }

    /** The click listener of a promotion tile; {@link #setupPromoteTile} gives it the tile's action. */
    public abstract static class TileClickListener implements View.OnClickListener {
        /**
         * Set only by setupPromoteTile, so getAction() returns null for a listener that has not
         * been passed to it yet.
         */
        private TileAction action;

        public TileAction getAction() {
            return action;
        }
    }

    /** The brand wall page, on the app's web server. */
    public static String getBrandWallUrl() {
        return YMKNetworkAPI.getServerUrl() + "/brandwall";
    }

    /** Whether the brand wall has any brand to show. */
    public static boolean hasBrandWall(BrandWallInfo info) {
        // A null info, a null brand list and an empty one all count as no brand wall.
        return info != null && info.brands != null && !info.brands.isEmpty();
    }

    /** The tile's badge shows until {@link #hideNewBadge} is called for it. */
    public static boolean isNewBadgeVisible(String badgeKey) {
        return !KeyValueStore.getInstance().getBoolean(BADGE_SEEN_PREFIX + badgeKey);
    }

    public static void hideNewBadge(String badgeKey) {
        // Nothing in this class clears the flag, so once hidden, the badge for that key stays
        // hidden.
        KeyValueStore.getInstance().putBoolean(BADGE_SEEN_PREFIX + badgeKey, true);
    }

    /**
     * Makes the tile clickable with the listener, whose action opens the link stored for the tile
     * number; a tile without a stored link has nothing to promote and is hidden.
     */
    public static void setupPromoteTile(Activity activity, View tile, TileClickListener listener, int tileNumber) {
        // A finishing activity gets no tile set-up, so no listener is attached to a page that is
        // closing.
        if (tile == null || activity == null || activity.isFinishing()) {
            return;
        }
        final String link = KeyValueStore.getInstance().getString(PROMOTE_TILE_LINK_PREFIX + tileNumber);
        tile.setVisibility(link == null ? View.GONE : View.VISIBLE);
        // The tile number goes into the view's tag, e.g. 2 for PROMOTE_TILE_2, where the listener
        // can read which tile was tapped.
        tile.setTag(tileNumber);
        // The link is captured as read above; a link stored later takes effect only on the next
        // set-up. The action is set before the listener is attached, so a tap never finds it
        // missing.
        listener.action = a -> ActionUrlHelper.startActivityByActionUrl(link, a, new Intent());
        tile.setOnClickListener(listener);
    }
}
