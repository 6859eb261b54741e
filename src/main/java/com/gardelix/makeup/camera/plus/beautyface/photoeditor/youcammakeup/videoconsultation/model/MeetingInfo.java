/*
 * An immutable call description that is built only through Builder and carried between screens as
 * a Parcelable. The builder starts every string empty, every boolean false and the call type at 0.
 * The constructor copies those values and derives hostMeeting, keepSavedLooks and canSwitchBrand
 * from them. writeToParcel and CREATOR must list the fields in the same order and with the same
 * types. The read side replays the values through the builder, so the derived flags are recomputed
 * rather than stored. getMeetingId falls back to the call id when no meeting id is set.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.videoconsultation.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A video consultation call as it is handed to the call screen (intent extra "MEETING_INFO"):
 * who calls (guest or signed-in user, customer or beauty advisor), which brand, and the kind of
 * call (0 a call, 2 a preview).
 */
public final class MeetingInfo implements Parcelable {
    /**
     * Also serves as the meeting id whenever meetingId is empty (see getMeetingId).
     */
    public final String callId;
    public final boolean isGuest;
    public final boolean isBa;
    /**
     * Kept as text; Builder.userId(long) stores the number's decimal form.
     */
    public final String userId;
    public final String email;
    public final String token;
    public final String displayName;
    public final String brandId;
    public final String defaultBrandId;
    /**
     * Copied from Builder.callType; 0 unless set.
     */
    public final int meetingType;
    public final String brandName;
    public final String brandIcon;
    public final boolean free;
    public final boolean preview;
    public final String baId;
    public final String meetingId;
    /** The key of the brand's proof-of-concept setup, or empty. */
    public final String pocBrand;
    /** The brand's live chat page, or empty. */
    public final String liveChatUrl;
    /** The advisor hosts the meeting. */
    public final boolean hostMeeting;
    /** Looks saved during the call stay in the history. */
    public final boolean keepSavedLooks;
    /** The customer may switch from the brand called to the default brand. */
    public final boolean canSwitchBrand;

    /**
     * Private, so every instance, including one read from a parcel, comes from Builder.build.
     */
    private MeetingInfo(Builder b) {
        callId = b.callId;
        isGuest = b.guest;
        isBa = b.baSide;
        userId = b.userId;
        email = b.email;
        token = b.token;
        displayName = b.displayName;
        brandId = b.brandId;
        defaultBrandId = b.defaultBrandId;
        meetingType = b.callType;
        brandName = b.brandName;
        brandIcon = b.brandIcon;
        free = b.free;
        preview = b.preview;
        baId = b.baId;
        meetingId = b.meetingId;
        pocBrand = b.pocBrand;
        liveChatUrl = b.liveChatUrl;
        // Always the same value as isBa: the advisor side hosts and the customer side does not.
        hostMeeting = b.baSide;
        // Only a preview call drops its saved looks; any other call keeps them.
        keepSavedLooks = !b.preview;
        // True only on the customer side when the default brand is set and differs from the called
        // brand. For example, brandId "a" with defaultBrandId "b" gives true; "b" with "b" gives
        // false; an empty or null default gives false; the advisor side always gives false.
        canSwitchBrand = !b.baSide && !TextUtils.isEmpty(b.defaultBrandId) && !b.defaultBrandId.equals(b.brandId);
    }

    public String getCallId() {
        return callId;
    }

    public String getMeetingId() {
        // An empty or null meetingId falls back to callId; for example, meetingId "" with callId
        // "c1" returns "c1".
        return TextUtils.isEmpty(meetingId) ? callId : meetingId;
    }

    public String getBrandId() {
        return brandId;
    }

    /** The customer of the call: the brand whose advisors take it. */
    public String getCustomerId() {
        // Returns the same field as getBrandId.
        return brandId;
    }

    public static final class Builder {
        /**
         * Unset strings stay empty, not null. Setters other than pocBrand and liveChatUrl store a
         * null argument as given.
         */
        private String callId = "";
        private boolean guest;
        private boolean baSide;
        private String userId = "";
        private String email = "";
        private String token = "";
        private String displayName = "";
        private String brandId = "";
        private String defaultBrandId = "";
        private int callType;
        private String brandName = "";
        private String brandIcon = "";
        private boolean free;
        private boolean preview;
        private String baId = "";
        private String meetingId = "";
        private String pocBrand = "";
        private String liveChatUrl = "";

        public Builder callId(String callId) {
            this.callId = callId;
            return this;
        }

        public Builder guest(boolean guest) {
            this.guest = guest;
            return this;
        }

        public Builder baSide(boolean baSide) {
            this.baSide = baSide;
            return this;
        }

        public Builder userId(long userId) {
            // Example: 42 is stored as "42".
            return userId(String.valueOf(userId));
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder brandId(String brandId) {
            this.brandId = brandId;
            return this;
        }

        public Builder defaultBrandId(String defaultBrandId) {
            this.defaultBrandId = defaultBrandId;
            return this;
        }

        public Builder callType(int callType) {
            this.callType = callType;
            return this;
        }

        public Builder brandName(String brandName) {
            this.brandName = brandName;
            return this;
        }

        public Builder brandIcon(String brandIcon) {
            this.brandIcon = brandIcon;
            return this;
        }

        public Builder free(boolean free) {
            this.free = free;
            return this;
        }

        public Builder setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }

        public Builder setBaId(String baId) {
            this.baId = baId;
            return this;
        }

        public Builder setMeetingId(String meetingId) {
            this.meetingId = meetingId;
            return this;
        }

        public Builder pocBrand(String pocBrand) {
            // Null becomes empty, so this field stays non-null even when a parcel holds null here.
            this.pocBrand = pocBrand == null ? "" : pocBrand;
            return this;
        }

        public Builder liveChatUrl(String liveChatUrl) {
            // As with pocBrand, null becomes empty.
            this.liveChatUrl = liveChatUrl == null ? "" : liveChatUrl;
            return this;
        }

        public MeetingInfo build() {
            // Each call makes a new instance from the builder's current values; the builder can be
            // reused.
            return new MeetingInfo(this);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with CREATOR below; the derived flags are not written
        // because the constructor recomputes them.
        dest.writeString(callId);
        // Booleans travel as 1 or 0; the read side treats any non-zero value as true.
        dest.writeInt(isGuest ? 1 : 0);
        dest.writeInt(isBa ? 1 : 0);
        dest.writeString(userId);
        dest.writeString(email);
        dest.writeString(token);
        dest.writeString(displayName);
        dest.writeString(brandId);
        dest.writeString(defaultBrandId);
        dest.writeInt(meetingType);
        dest.writeString(brandName);
        dest.writeString(brandIcon);
        dest.writeInt(free ? 1 : 0);
        dest.writeInt(preview ? 1 : 0);
        dest.writeString(baId);
        dest.writeString(meetingId);
        dest.writeString(pocBrand);
        dest.writeString(liveChatUrl);
    }

    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel in) {
            // Reads in exactly the write order. A field added to only one side shifts every later
            // read and scrambles the values.
            return new Builder().callId(in.readString()).guest(in.readInt() != 0).baSide(in.readInt() != 0).userId(in.readString())
                    .email(in.readString()).token(in.readString()).displayName(in.readString()).brandId(in.readString())
                    .defaultBrandId(in.readString()).callType(in.readInt()).brandName(in.readString()).brandIcon(in.readString())
                    .free(in.readInt() != 0).setPreview(in.readInt() != 0).setBaId(in.readString()).setMeetingId(in.readString()).pocBrand(in.readString()).liveChatUrl(in.readString()).build();
        }

        @Override
        public MeetingInfo[] newArray(int size) {
            // An empty array of the given size, as Parcelable.Creator requires.
            return new MeetingInfo[size];
        }
    };
}
