/*
 * Builds and sends one horoscope-feed analytics event with a fixed name and version "1". The
 * builder takes a required operation and up to three optional cards. Its send passes the builder
 * to the private constructor, which copies only the values that were set into the map from
 * createParams. Each card role has its own key, so one event can report a shown, a fully shown and
 * a clicked card together.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry;

import java.util.Map;

/**
 * The daily horoscope and Beauty Circle cards: a card shown, shown in full or clicked, and the
 * operations on the horoscope card.
 */
public class YMKDailyHoroscopeEvent extends AnalyticsEvent {

    /**
     * NONE carries an empty string, but the constructor never sends it, because it skips the
     * operation key for NONE.
     */
    public enum Operation {
        NONE(""),
        SEE_MORE_HOROSCOPE("see_more_horoscope"),
        CLICK_POST("click_post"),
        SLIP("slip"),
        FIND_INSPIRATION("find_inspiration");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Card {
        DAILY_HOROSCOPE("daily_horoscope"),
        TARGET_ACTION("target_action"),
        FEATURE_ROOM_ACTION("featureroom_action"),
        TRENDING("trending");

        private final String name;

        Card(String name) {
            this.name = name;
        }
    }

    private YMKDailyHoroscopeEvent(Builder builder) {
        super("YMK_Daily_Horoscope", "1");
        Map<String, String> map = createParams();
        // An event that only reports cards therefore carries no operation key at all, rather than
        // an empty operation value.
        if (builder.operation != Operation.NONE) {
            map.put("operation", builder.operation.name);
        }
        // Unset cards stay null and their keys are left out. Setting the same card in two roles
        // sends its string under both keys.
        if (builder.shownCard != null) {
            map.put("card_show", builder.shownCard.name);
        }
        if (builder.contentShownCard != null) {
            map.put("card_full_show", builder.contentShownCard.name);
        }
        if (builder.clickedCard != null) {
            map.put("card_click", builder.clickedCard.name);
        }
        setParams(map);
    }

    public static final class Builder {
        private final Operation operation;
        private Card shownCard;
        private Card contentShownCard;
        private Card clickedCard;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setShownCard(Card card) {
            shownCard = card;
            return this;
        }

        public Builder setContentShownCard(Card card) {
            contentShownCard = card;
            return this;
        }

        public Builder setClickedCard(Card card) {
            clickedCard = card;
            return this;
        }

        public void send() {
            new YMKDailyHoroscopeEvent(this).send();
        }
    }
}
