/*
 * Reports download parts that hit connection or read timeouts as YMK_download_part_timeout
 * analytics events. The builder takes a download task, or the task held by a timeout record. On
 * send it walks the task's parts and emits one separate event for each part that recorded at least
 * one timeout. Each event lists that part's timeouts as numbered parameters.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DownloadTimeoutEvent extends AnalyticsEvent {

    public static final class DownloadTimeoutBuilder {
        private final MultiPartTaskManager.DownloadTask task;

        public DownloadTimeoutBuilder(MultiPartTaskManager.DownloadTask task) {
            this.task = task;
        }

        public DownloadTimeoutBuilder(MultiPartTaskManager.TimeoutInfo timeoutInfo) {
            this(timeoutInfo.task);
        }

        public void send() {
            for(MultiPartTaskManager.TaskPart part : task.parts) {
                // only part with timeout will cause this event
                if(CollectionUtils.isEmpty((Collection) part.connectionTimeouts) &&
                        CollectionUtils.isEmpty((Collection) part.readTimeouts))
                    continue;
                // Each timed-out part is sent as its own event.
                new DownloadTimeoutEvent(part).send();
            }
        }
    }

    private DownloadTimeoutEvent(MultiPartTaskManager.TaskPart part) {
        super("YMK_download_part_timeout");

        Map<String, String> map = new HashMap<>();
        map.put("ver", "1");

        // Keys are numbered from 1, so a part whose connection timeouts are [3000, 5000] yields
        // connection_timeout_1=3000 and connection_timeout_2=5000.
        for(int i = 0; i< part.connectionTimeouts.size(); ++i) {
            int value = part.connectionTimeouts.get(i);
            map.put(
                    "connection_timeout_" + (i + 1),
                    Integer.toString(value)
            );
        }

        // Read timeouts use their own counter, so both sequences start at _1 and their keys never
        // collide.
        for(int i = 0; i< part.readTimeouts.size(); ++i) {
            int value = part.readTimeouts.get(i);
            map.put(
                    "read_timeout_" + (i + 1),
                    Integer.toString(value)
            );
        }

        addParams(map);
    }
}
