/*
 * Builds the notice expand event, sending the expanded notice's numeric id as decimal text under
 * notice_id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * A notice of the notice page was expanded.
 */
public class NoticeExpandEvent extends AnalyticsEvent {

    public NoticeExpandEvent(long noticeId) {
        super("YMK_Notice_Expand", "1");
        Map<String, String> map = createParams();
        map.put("notice_id", String.valueOf(noticeId));
        setParams(map);
    }
}
