/*
 * Builds ApplyRevertTask objects that show and hide a busy state, either through a legacy editing
 * panel's task hooks or through an activity. Callers pick a create method, optionally set a long
 * and an int value on the returned builder, then call apply() to get the task. Activity tasks
 * resolve their activity each time they run and skip the step when it is null.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.EditViewActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.panel.EditingSessionPanel;
import com.pf.common.checks.Checks;
import com.pf.common.utility.ThrowableUtils;

import java.util.concurrent.Callable;

public class UnitFactory {
    /**
     * A shared task whose apply and revert do nothing.
     */
    public static final ApplyRevertTask NO_OP_UNIT = new UnitFactory.NoOpApplyRevertTask();

    public static UnitFactory.UnitBuilder createEditViewUnit(EditingSessionPanel.LegacyEditingSessionPanel panel) {
        return new UnitFactory.UnitBuilder.PanelUnitBuilder(Checks.checkNotNull(panel));
    }

    /** Panels without the legacy task hooks work through their editor activity. */
    public static UnitFactory.UnitBuilder createEditViewUnit(EditingSessionPanel panel) {
        return createEditActivityUnit(Checks.checkNotNull(panel));
    }

    /**
     * The activity is fixed when the builder is made; compare createEditActivityUnit, which asks
     * the host again on every apply and revert.
     */
    public static UnitFactory.UnitBuilder createActivityUnit(final BaseFragmentActivity activity) {
        return new UnitFactory.UnitBuilder.CallableUnitBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return activity;
            }
        });
    }

    public static UnitFactory.UnitBuilder createEditActivityUnit(final EditViewActivity.ActivityProvider host) {
        return new UnitFactory.UnitBuilder.CallableUnitBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                // May return null, in which case the task's apply or revert does nothing.
                return host.getEditActivity();
            }
        });
    }

    public static class NoOpApplyRevertTask implements ApplyRevertTask {
        @Override
        public void apply() {
        }

        @Override
        public void revert() {
        }
    }

    private abstract static class ActivityApplyRevertUnit implements ApplyRevertTask {
        final int intArg;
        final long longArg;
        private final Callable<BaseFragmentActivity> activitySupplier;

        ActivityApplyRevertUnit(UnitFactory.UnitBuilder.CallableUnitBuilder builder) {
            // The builder's values are copied here, so setters called on the builder after apply()
            // do not affect this task.
            this.activitySupplier = builder.activitySupplier;
            this.intArg = builder.intValue;
            this.longArg = builder.longValue;
        }

        @Override
        public void apply() {
            // The activity is looked up on every call rather than stored, so a task can outlive
            // the activity it was built for.
            BaseFragmentActivity activity = ThrowableUtils.call(this.activitySupplier);
            if (activity != null) {
                this.onApply(activity);
            }

        }

        @Override
        public void revert() {
            BaseFragmentActivity activity = ThrowableUtils.call(this.activitySupplier);
            if (activity != null) {
                this.onRevert(activity);
            }

        }

        abstract void onApply(BaseFragmentActivity activity);

        abstract void onRevert(BaseFragmentActivity activity);

        private static class FragmentActivityUnit extends UnitFactory.ActivityApplyRevertUnit {
            FragmentActivityUnit(UnitFactory.UnitBuilder.CallableUnitBuilder builder) {
                super(builder);
            }

            @Override
            void onRevert(BaseFragmentActivity activity) {
                activity.hideBusyIndicator();
            }

            @Override
            void onApply(BaseFragmentActivity activity) {
                // The long value is passed first and the int second; both are 0 if the builder's
                // setters were never called.
                activity.acquireSession(this.longArg, this.intArg);
            }
        }
    }

    public abstract static class UnitBuilder {
        /**
         * Unset values stay 0; the two builders differ in when they read them.
         */
        long longValue;
        int intValue;

        public UnitFactory.UnitBuilder setLongValue(long value) {
            this.longValue = value;
            return this;
        }

        public UnitFactory.UnitBuilder setIntValue(int value) {
            this.intValue = value;
            return this;
        }

        /**
         * Named apply, but it only builds the task; nothing runs until the returned task's apply
         * is called.
         */
        public abstract ApplyRevertTask apply();

        private static class CallableUnitBuilder extends UnitFactory.UnitBuilder {
            private final Callable<BaseFragmentActivity> activitySupplier;

            private CallableUnitBuilder(Callable<BaseFragmentActivity> supplier) {
                this.activitySupplier = supplier;
            }

            @Override
            public ApplyRevertTask apply() {
                return new UnitFactory.ActivityApplyRevertUnit.FragmentActivityUnit(this);
            }
        }

        private static class PanelUnitBuilder extends UnitFactory.UnitBuilder  {
            private final EditingSessionPanel.LegacyEditingSessionPanel panel;

            private PanelUnitBuilder(EditingSessionPanel.LegacyEditingSessionPanel panel) {
                this.panel = panel;
            }

            @Override
            public ApplyRevertTask apply() {
                return new ApplyRevertTask() {
                    @Override
                    public void apply() {
                        // These fields are read when the task runs, not when it was built, so
                        // later setter calls on this builder do change what beginTask receives.
                        PanelUnitBuilder.this.panel.startTask(PanelUnitBuilder.this.panel.beginTask(PanelUnitBuilder.this.longValue, PanelUnitBuilder.this.intValue));
                    }

                    @Override
                    public void revert() {
                        // Revert calls getOrCreateTemplate on the panel and nothing else.
                        PanelUnitBuilder.this.panel.getOrCreateTemplate();
                    }
                };
            }
        }
    }
}
