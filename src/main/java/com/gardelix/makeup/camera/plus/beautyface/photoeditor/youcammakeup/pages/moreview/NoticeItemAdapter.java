/*
 * Backs an expandable notice list in which each group is one notice and its single child shows
 * that same notice's description and action button. Notices arrive in pages: the constructor
 * chains a default request into a first notice fetch, and rendering the last group requests the
 * next page. Each page is appended to the ordered id list and the id-to-notice map, after which
 * the list is refreshed. A failed load clears the groups and shows a network error whose retry
 * button uses the listener given to the constructor.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.NoticeExpandEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.NoticeClickEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.notice.NoticeData;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.CategoryListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.NoticeListResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.networkcache.NetworkRequests;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.Log;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeItemAdapter extends BaseExpandableListAdapter {
    private final BaseFragmentActivity activity;
    private final View.OnClickListener clickListener;
    /**
     * Group count at which the last follow-up page was requested, so repeated renders of the same
     * last row start only one fetch.
     */
    private int lastRequestedCount;
    /**
     * Holds the timestamp from the most recent notice response.
     */
    private long syncTimestamp;
    /**
     * Group order: a position indexes this list, and the id found there keys the notice map. Ids
     * are appended without checking, so an id returned twice is listed twice while the map keeps
     * one entry.
     */
    private final List<Long> groupIds = new ArrayList();
    private final NetworkManager badgeManager = NetworkManager.getInstance();
    /**
     * clearNotices empties only the id list, so entries stay here after the list is cleared.
     */
    private final Map<Long, NoticeData> notices = new HashMap();
    /**
     * Starts true so that rendering the first page can trigger a second one.
     */
    private boolean hasMore = true;
    private final Consumer<NoticeListResponse> onNoticesLoaded = new Consumer<NoticeListResponse>() {
        private void handleResponse(NoticeListResponse response) {
            Collection<NoticeData> loadedNotices = response.getNotices();
            for (NoticeData noticeData : loadedNotices) {
                long id = noticeData.getId();
                NoticeItemAdapter.this.groupIds.add(Long.valueOf(id));
                NoticeItemAdapter.this.notices.put(noticeData.getId(), noticeData);
            }
            // An empty page ends paging: getGroupView stops requesting once this is false.
            NoticeItemAdapter.this.hasMore = loadedNotices.size() > 0;
            if (NoticeItemAdapter.this.syncTimestamp != response.getTimestamp()) {
                NoticeItemAdapter.this.syncTimestamp = response.getTimestamp();
            }
            NoticeItemAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void accept(NoticeListResponse response) throws Exception {
            handleResponse(response);
        }
    };
    private final Consumer<Throwable> onLoadError = new Consumer<Throwable>() {
        public void handleError(Throwable e) throws Exception {
            // Builds the message from the throwable's cause, not from the throwable itself.
            NoticeItemAdapter.this.showError(YMKNetworkAPI.getErrorMessage(e.getCause()));
        }

        @Override
        public void accept(Throwable th) throws Exception {
            handleError(th);
        }
    };
    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the group position that getChildView stores on the child view, so it maps
            // the click back to its notice.
            Integer itemIndex = (Integer) v.getTag();
            NoticeData notice = (NoticeData) NoticeItemAdapter.this.getGroup(itemIndex);
            String actionLink = notice.getActionUrl();
            new NoticeClickEvent(notice.getId()).send();
            // A failing action URL is caught here, logged to both loggers and reported in a
            // dismissible unsupported-link dialog.
            try {
                ActionUrlHelper.startActivityByActionUrl(actionLink, Globals.getInstance().getActivity(Globals.ActivityType.Notice), new Intent());
            } catch (Throwable e) {
                Log.error("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ConsultationLogger.logError("NoticeItemAdapter", "ActionUrlHelper.startActivityByActionUrl failed", e);
                ActionUrlHelper.showErrorDialog(NoticeItemAdapter.this.activity, R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    public NoticeItemAdapter(BaseFragmentActivity activity, View.OnClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
        loadNotices();
    }

    private Single<NoticeListResponse> fetchNotices() {
        // Passes one more than the number of loaded notices, e.g. 20 loaded gives 21, along with a
        // date at the epoch.
        int count = this.groupIds.size() + 1;
        return new NetworkRequests.ResultPagesPageRequest(new Date(0L), count).bindTo(this.activity).fetch();
    }

    /**
     * Shows the waiting cursor, then runs the default request and the notice fetch in sequence.
     * doFinally hides the cursor on success and on error, and the subscription is handed to the
     * activity through addDisposable.
     */
    private void loadNotices() {
        showWaitingCursor();
        // The first request has to finish before the notice list is fetched
        this.activity.addDisposable(new NetworkRequests.DefaultRequest().bindTo(this.activity).fetch().flatMap(new Function<CategoryListResponse, SingleSource<NoticeListResponse>>() {
            @Override
            public SingleSource<NoticeListResponse> apply(CategoryListResponse categoryListResponse) throws Exception {
                return onCategoriesLoaded(categoryListResponse);
            }

            public SingleSource<NoticeListResponse> onCategoriesLoaded(CategoryListResponse response) throws Exception {
                return NoticeItemAdapter.this.fetchNotices();
            }
        }).compose(RxHangUpSingle.create(PermissionChecker.forActivity(this.activity))).doFinally(new Action() {
            @Override
            public void run() throws Exception {
                NoticeItemAdapter.this.hideWaitingCursor();
            }
        }).subscribe(this.onNoticesLoaded, this.onLoadError));
    }

    private void showWaitingCursor() {
        LoadingState.show(Globals.ActivityType.Notice, R.id.noticeWaitingCursorContainer);
    }

    public void hideWaitingCursor() {
        if (!LoadingState.isShowing(Globals.ActivityType.Notice)) {
            LoadingState.hide(Globals.ActivityType.Notice);
        }
    }

    /**
     * Clears the groups first so that no stale notices remain in the list beneath the error view.
     */
    public void showError(String errorMessage) {
        clearNotices();
        LoadingState.showNetworkError(Globals.ActivityType.Notice, this.clickListener, errorMessage);
    }

    public void clearNotices() {
        this.groupIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return this.groupIds.size();
    }

    /**
     * Returns null when the id at this position has no entry in the notice map.
     */
    @Override
    public Object getGroup(int groupPosition) {
        long key = getGroupId(groupPosition);
        if (this.notices.containsKey(Long.valueOf(key))) {
            return this.notices.get(Long.valueOf(key));
        }
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every notice has exactly one child, and getChild returns the same NoticeData as its
        // group.
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return this.groupIds.get(groupPosition).longValue();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are all zero, and hasStableIds reports false.
        return 0L;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable; the action is reached only through the button listener
        // set in getChildView.
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Sends the expand event only when the position's id still has notice data.
        long noticeId = getGroupId(groupPosition);
        NoticeData noticeData = this.notices.get(Long.valueOf(noticeId));
        if (noticeData != null) {
            long id = noticeData.getId();
            new NoticeExpandEvent(id).send();
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NoticeData features = (NoticeData) getGroup(groupPosition);
        Long groupId = Long.valueOf(getGroupId(groupPosition));
        // A recycled view is reused as a NoticeGridItem; otherwise a new one is created for this
        // activity.
        NoticeGridItem view = convertView != null ? (NoticeGridItem) convertView : new NoticeGridItem(this.activity);
        view.setTag(Integer.valueOf(groupPosition));
        // An id greater than the last-seen notice id counts as new. For example, with a last-seen
        // id of 40, notice 42 shows the icon (VISIBLE, 0) and notice 40 hides it with INVISIBLE
        // (4), which keeps the icon's space.
        boolean isNew = groupId.longValue() > this.badgeManager.getNewBadgeState().getLastSeenId(NewBadgeState.BadgeViewType.NoticeView);
        view.setNewIconVisibility(isNew ? 0 : 4);
        if (features != null) {
            view.setFeature(features.getFeature());
            view.setDate(features.getDate().toString());
        }
        // Request the next page once the last loaded group is shown
        if (this.hasMore && groupPosition >= getGroupCount() - 1 && this.lastRequestedCount != getGroupCount()) {
            // Example: with 20 groups, rendering position 19 stores 20 and fetches. Later renders
            // of row 19 fetch nothing until a response grows the count.
            this.lastRequestedCount = getGroupCount();
            this.activity.addDisposable(fetchNotices().compose(RxHangUpSingle.create(PermissionChecker.forActivity(this.activity))).doFinally(new Action() {
                @Override
                public void run() throws Exception {
                    NoticeItemAdapter.this.hideWaitingCursor();
                }
            }).subscribe(this.onNoticesLoaded, this.onLoadError));
        }
        // The expanded state comes from the list on each render, so a recycled view is reset
        // either way.
        if (isExpanded) {
            view.expand();
        } else {
            view.collapse();
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        NoticeData features = (NoticeData) getChild(groupPosition, childPosition);
        // A recycled view is reused as a NoticeGridItemChild; otherwise a new one is created for
        // this activity.
        NoticeGridItemChild view = convertView != null ? (NoticeGridItemChild) convertView : new NoticeGridItemChild(this.activity);
        // The action listener is attached only to newly created views and recycled views keep it.
        // The tag below is reset on every bind, so a click resolves to the current position.
        if (convertView == null) {
            view.setActionOnclickListener(this.actionClickListener);
        }
        view.setTag(Integer.valueOf(groupPosition));
        view.setFeatureDescription(features.getDescription());
        view.setActionName(features.getActionName());
        // The child is always shown expanded because it only exists while its group is open.
        view.setExpanded(true);
        return view;
    }
}
