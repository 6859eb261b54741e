/*
 * Holds back saving page events until the page type is known. send queues an event while pageType
 * is null. Once setPageType has been called, flushPending sends the queued events again; each then
 * gets page_type added and goes to the base send. reset clears both the queue and the page type,
 * so setPageType is needed again before anything goes out.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Operations on the editor's saving page. Events sent before the page type is known are held and
 * go out with flushPending once it is set; reset (the end of an editing session) drops them.
 */
public class YMKSavingPageEvent extends AnalyticsEvent {

    public enum Operation {
        MOUTH("mouth"),
        FACE("face"),
        EYE("eye"),
        HAIR("hair"),
        ACCESSORIES("accessories"),
        FINE_TUNE("fine_tune"),
        HELP("help"),
        ADD_TO_FAVORITE("add_to_favorite"),
        REMOVE_FROM_FAVORITE("remove_from_favorite"),
        LONG_PRESS_TO_FAVORITE("long_press_to_favorite"),
        FAVORITE_ICON_CLICK("favorite_icon_click");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        PHOTO_PICKER("photo_picker"),
        LIVE_CAM("livecam"),
        HAIR_CAM("haircam");

        private final String name;

        Source(String name) {
            this.name = name;
        }
    }

    public enum PageType {
        MAKEUP("makeup");

        private final String name;

        PageType(String name) {
            this.name = name;
        }
    }

    /**
     * The list also serves as the lock for queue changes and pageType checks in send, flushPending
     * and reset.
     */
    private static final List<YMKSavingPageEvent> pending = new ArrayList<>();
    private static Source source = Source.PHOTO_PICKER;
    private static PageType pageType;

    public YMKSavingPageEvent(Operation operation) {
        super("YMK_SavingPage", "1");
        Map<String, String> map = createParams("1", operation.name);
        map.put("source", source.name);
        setParams(map);
    }

    @Override
    public AnalyticsEvent send() {
        synchronized (pending) {
            if (pageType == null) {
                pending.add(this);
                // Returns the event even while it is queued, so the result does not tell the
                // caller whether it went out.
                return this;
            }
        }
        // page_type is added only when the event really goes out, so a queued event gets the type
        // in force at flush time.
        params.put("page_type", pageType.name);
        return super.send();
    }

    public static void setSource(Source newSource) {
        source = newSource;
    }

    /**
     * Does not send the queue; flushPending must follow for held events to go out.
     */
    public static void setPageType(PageType type) {
        pageType = type;
    }

    public static void flushPending() {
        List<YMKSavingPageEvent> events;
        synchronized (pending) {
            if (pageType == null) {
                return;
            }
            // The queue is copied and cleared under the lock and the events are sent outside it,
            // because each send takes the same lock again.
            events = new ArrayList<>(pending);
            pending.clear();
        }
        for (YMKSavingPageEvent event : events) {
            event.send();
        }
    }

    public static void reset() {
        synchronized (pending) {
            pending.clear();
            pageType = null;
        }
    }
}
