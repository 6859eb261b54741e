// Replaces the maker's common library (com.pf.common.downloader.MultiPartTaskManager): timeouts met by the parts of a download.
package com.pf.common.downloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MultiPartTaskManager {

    private MultiPartTaskManager() {
    }

    /** One request of a download, with the timeouts (ms) it hit on each attempt. */
    public static final class TaskPart {
        public final String url;
        public final List<Integer> connectionTimeouts = Collections.synchronizedList(new ArrayList<Integer>());
        public final List<Integer> readTimeouts = Collections.synchronizedList(new ArrayList<Integer>());

        public TaskPart(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return url + " connect=" + connectionTimeouts + " read=" + readTimeouts;
        }
    }

    public static final class DownloadTask {
        public final List<TaskPart> parts;

        public DownloadTask(List<TaskPart> parts) {
            this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
        }
    }

    /** What a download that failed by timeout went through. */
    public static final class TimeoutInfo {
        public final DownloadTask task;

        public TimeoutInfo(DownloadTask task) {
            this.task = task;
        }

        @Override
        public String toString() {
            return String.valueOf(task.parts);
        }
    }
}
