/*
 * Shows a debug dialog listing the tasks PfWorkManager reports. showTestDialog creates and shows
 * WorkManagerTestDialog. Its onCreate finds the RecyclerView and then loads the list: it asks
 * PfWorkManager for its WorkInfo list, wraps each entry in a WorkInfoItem, and hands the items to
 * a FlexibleAdapter on the main thread. Through WorkInfoViewHolder, each WorkInfoItem fills one
 * text view with the task's action, enabled flag, last success time and next wakeup time.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.heartbeat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.pf.common.rx.RxSchedulers;
import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkInfo;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import io.reactivex.functions.Consumer;
import w.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public final class WorkManagerTestHelper {

    public static void showTestDialog(Activity owner) {
        new WorkManagerTestDialog(owner).show();
    }

    public static class WorkManagerTestDialog extends BaseDialog {

        private RecyclerView recyclerView;

        /**
         * The subscriber in loadWorkInfo fills this list, and the list is then passed to the
         * adapter as its backing data.
         */
        protected List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items = new ArrayList<>();

        private FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> adapter;

        public WorkManagerTestDialog(Activity activity) {
            super(activity, R.layout.dialog_test_pf_work_manager);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs after super.onCreate so the content view exists. loadWorkInfo must come after,
            // because its subscriber uses recyclerView.
            recyclerView = (RecyclerView) getContentView().findViewById(R.id.work_info_recyclerview);

            loadWorkInfo();
        }

        private void loadWorkInfo() {

            // The close button only dismisses the dialog; it does not cancel the WorkInfo
            // subscription.
            findViewById(R.id.close_pf_work_testing).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Results are observed on the main thread because the subscriber touches views. Errors
            // go to the shared RxSchedulers error consumer, and then no adapter is set, so the
            // list stays blank.
            PfWorkManager.getInstance().getWorkInfos()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<WorkInfo>>() {
                        @Override
                        public void accept(List<WorkInfo> list) throws Exception {
                            for (WorkInfo workInfo : list) {
                                items.add(new WorkInfoItem(workInfo));
                            }

                            adapter = new FlexibleAdapter<>(items);
                            // Headers are shown and items expanded at start-up. Each item animates
                            // only on entry, in both scroll directions, for 200 ms.
                            adapter.addListener(this)
                                    .setDisplayHeadersAtStartUp(true)
                                    .expandItemsAtStartUp()
                                    .setAutoCollapseOnExpand(false)
                                    .setAutoScrollOnExpand(true)
                                    .setMinCollapsibleLevel(Integer.MAX_VALUE)
                                    .setOnlyEntryAnimation(true)
                                    .setAnimationOnForwardScrolling(true)
                                    .setAnimationOnReverseScrolling(true)
                                    .setAnimationDuration(200L);
                            // The layout manager and adapter are both set only once the data has
                            // arrived.
                            recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
                            recyclerView.setAdapter(adapter);
                        }
                    }, RxSchedulers.ERROR_CONSUMER);
        }
    }

    private static class WorkInfoViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {
        private final TextView statusText;

        WorkInfoViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // R.id.text in the item layout is the single view each item fills with its status
            // text.
            statusText = (TextView) view.findViewById(R.id.text);
        }
    }

    private static class WorkInfoItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<WorkInfoViewHolder> {

        private final WorkInfo workInfo;

        WorkInfoItem(WorkInfo workInfo) {
            this.workInfo = workInfo;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_work_status;
        }

        @Override
        public WorkInfoViewHolder createViewHolder(View view, FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter) {
            return new WorkInfoViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter, WorkInfoViewHolder holder,
                int position, List<Object> payloads) {
            WorkInfo workInfo = getWorkInfo();
            // Values are shown exactly as WorkInfo's getters return them, with no date or time
            // formatting.
            holder.statusText.setText("Action: " + workInfo.getAction() + "\n" +
                    "isEnable: " + workInfo.isEnable() + "\n" +
                    "LastSuccessTime: " + workInfo.getLastSuccessTime() + "\n" +
                    "NextWakeupTime: " + workInfo.getNextWakeupTime());
        }

        /**
         * Items are equal only when they are the same object.
         */
        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        public WorkInfo getWorkInfo() {
            return workInfo;
        }
    }
}
