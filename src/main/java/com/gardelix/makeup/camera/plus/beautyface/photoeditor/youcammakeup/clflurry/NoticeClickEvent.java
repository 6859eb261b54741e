/*
 * Builds the notice click event with the notice id as decimal text; id 42 is sent as "42".
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * A notice of the notice page was clicked.
 */
public class NoticeClickEvent extends AnalyticsEvent {

    public NoticeClickEvent(long noticeId) {
        super("YMK_Notice_Click", "1");
        Map<String, String> map = createParams();
        map.put("notice_id", String.valueOf(noticeId));
        setParams(map);
    }
}
