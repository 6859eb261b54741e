/*
 * Builds DownloadListener callbacks that turn look download progress into analytics events.
 * forCategory gives the shared no-op listener to categories that are not looks; for look
 * categories it goes through the create overloads, which normalise the id and key and end in a
 * LookDownloadListener. That listener stores the time of onClickDownload and reports start,
 * complete and look-available events with the milliseconds elapsed since then. markFinished sets a
 * flag that later events carry and that silences failures. Timeout reporting lives in the no-op
 * base and is inherited, so every listener, the no-op one included, sends timeout events.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.download;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDownloadLookEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKDownloadTimeoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.DownloadTimeoutEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.types.CategoryType;
import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.network.DownloadListener;

import java.util.concurrent.TimeUnit;

public final class LookDownloadListeners {
    /**
     * Keeps no state, so one instance serves every caller, and it still sends timeout events.
     */
    public static final DownloadListener noOpListener = new NoOpLookDownloadListener();

    public static DownloadListener forCategory(CategoryType categoryType, MakeupItemMetadata makeupItemMetadata, YMKDownloadLookEvent.Source source) {
        // Only look categories report download events
        if (categoryType != CategoryType.LOOKS && categoryType != CategoryType.COSTUME_LOOKS && categoryType != CategoryType.NATURAL_LOOKS) {
            return noOpListener;
        }
        // makeupItemMetadata must be non-null here; it is only dereferenced once the category
        // check has passed.
        return create(source, makeupItemMetadata.getItemId(), makeupItemMetadata.getItemKey());
    }

    /** A reporting listener of the makeup item with the id (its look key) and key (its look id). */
    public static DownloadListener create(YMKDownloadLookEvent.Source source, long itemId, String itemKey) {
        // With the arguments swapped, the call resolves to the (String, long) overload directly,
        // so the numeric id is used as is and never goes through the String parsing overload.
        return create(source, itemKey, itemId);
    }

    /** A reporting listener of the look; the event extra is its numeric key (0 when it is not a number). */
    public static DownloadListener create(YMKDownloadLookEvent.Source source, String lookGuid, String eventExtra) {
        long key;
        try {
            // Whitespace is trimmed before parsing, so " 42 " gives 42; a blank string such as "
            // " passes the isEmpty check, trims to empty, fails parsing and also lands on 0.
            key = eventExtra == null || eventExtra.isEmpty() ? 0L : Long.parseLong(eventExtra.trim());
        } catch (NumberFormatException e) {
            key = 0L;
        }
        return create(source, lookGuid, key);
    }

    public static DownloadListener create(YMKDownloadLookEvent.Source source, String lookGuid, long lookKey) {
        return new LookDownloadListener(lookGuid, lookKey, source);
    }

    private static class NoOpLookDownloadListener implements DownloadListener {
        @Override
        public void onClickDownload() {
        }

        @Override
        public void onStartDownload() {
        }

        @Override
        public void onCompleteDownload() {
        }

        @Override
        public void onLookAvailable() {
        }

        @Override
        public void markFinished() {
        }

        @Override
        public void onDownloadTimeout(MultiPartTaskManager.TimeoutInfo timeoutInfo) {
            // Sends two timeout events built from the same TimeoutInfo; LookDownloadListener does
            // not override this method, so look listeners report timeouts the same way.
            new YMKDownloadTimeoutEvent.Builder(timeoutInfo).send();
            new DownloadTimeoutEvent.DownloadTimeoutBuilder(timeoutInfo).send();
        }

        @Override
        public void onFailDownload(Throwable th) {
        }
    }

    private static class LookDownloadListener extends NoOpLookDownloadListener {
        private final String lookId;
        private final long lookKey;
        private final YMKDownloadLookEvent.Source source;
        private long startNanos;
        /**
         * Volatile so that a markFinished call on one thread is seen by callbacks on another; once
         * set, nothing clears it.
         */
        private volatile boolean finished;

        private LookDownloadListener(String lookGuid, long lookKey, YMKDownloadLookEvent.Source source) {
            this.lookId = lookGuid;
            this.lookKey = lookKey;
            this.source = source;
        }

        @Override
        public void onClickDownload() {
            // A second click restarts the clock, so later durations count from the latest click.
            this.startNanos = System.nanoTime();
            new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.CLICK_DOWNLOAD, this.source).lookKey(this.lookKey).lookId(this.lookId).finished(this.finished).send();
        }

        @Override
        public void onStartDownload() {
            // Timed events are only reported after a click was recorded
            if (this.startNanos == 0) {
                return;
            }
            // Elapsed time truncates to whole milliseconds, so 2,750,000 ns after the click
            // reports 2 ms.
            new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.START_DOWNLOAD, this.source).lookKey(this.lookKey).lookId(this.lookId).durationMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos)).finished(this.finished).send();
        }

        @Override
        public void onCompleteDownload() {
            if (this.startNanos == 0) {
                return;
            }
            new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.COMPLETE_DOWNLOAD, this.source).lookKey(this.lookKey).lookId(this.lookId).durationMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos)).finished(this.finished).send();
        }

        @Override
        public void onLookAvailable() {
            if (this.startNanos == 0) {
                return;
            }
            new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.LOOK_AVAILABLE, this.source).lookKey(this.lookKey).lookId(this.lookId).durationMillis(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos)).finished(this.finished).send();
        }

        @Override
        public void markFinished() {
            // After this call, timed events are still sent but carry finished=true, while
            // onFailDownload sends nothing.
            this.finished = true;
        }

        @Override
        public void onFailDownload(Throwable throwable) {
            // Failures after the listener was marked finished are not reported
            if (this.finished) {
                return;
            }
            new YMKDownloadLookEvent.Builder(YMKDownloadLookEvent.Status.FAIL_DOWNLOAD, this.source).lookKey(this.lookKey).lookId(this.lookId).finished(this.finished).send();
        }
    }
}
