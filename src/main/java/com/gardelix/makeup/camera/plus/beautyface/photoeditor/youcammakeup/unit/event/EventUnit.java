/*
 * Carries a server event (contest, brand campaign or free gift) through activity intents, and
 * builds the before and after images of the collage share dialog. loadEvent reads the EventId and
 * EventType extras that addEventParams copied from a link. It either builds a FREE_GIFT event
 * locally or fetches details through queryEvent, and stores a contest result back on the intent as
 * a Parcelable under EVENT_INFO, where getEventExtra and isBcContestIntent read it. The collage
 * methods decode image buffers from StatusManager state or cached bitmaps and register them in
 * ViewEngine under the fixed ids -10 and -11, which clearCollage and hasCollage use too. Event and
 * ShareTo are parcelable value types whose string keys map to enums ignoring case, with NONE as
 * the fallback.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core.ImageBufferBridge;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelaccess.KernelAccess;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.EventDetailsResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.BrandCampaignPreferences;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.ImageEditState;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.EngineImageInput;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.viewengine.ViewEngine;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.PanelDataCenter;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.brandcampaign.ShareUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.AiBaUtils;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one event id only so that queryEvent can be an instance method; every other member is
 * static.
 */
public class EventUnit {

    private static final String TAG = "EventUnit";

    /**
     * Id sent in the details request and then used as the key looked up in the response map.
     */
    private final String eventId;

    public EventUnit(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Copies the link's EventId query parameter into the intent, and EventType only when
     * hasEventType is set; loadEvent later reads both back from the intent's extras. A parameter
     * missing from the link is passed on as null.
     */
    public static void addEventParams(Intent intent, Uri link, boolean hasEventType) {
        ActivityHelper.putExtra(intent, "EventId", link.getQueryParameter("EventId"));
        if (hasEventType) {
            ActivityHelper.putExtra(intent, "EventType", link.getQueryParameter("EventType"));
        }
    }

    /**
     * Stores the event under EVENT_INFO, replacing any earlier one; getEventExtra reads the same
     * key.
     */
    private static void putEventExtra(Intent intent, @NonNull Event event) {
        intent.putExtra("EVENT_INFO", event);
    }

    /**
     * Never returns null: a null intent or one without EVENT_INFO yields the shared Event.EMPTY,
     * whose empty type string maps to Type.NONE.
     */
    @NonNull
    public static Event getEventExtra(@Nullable Intent intent) {
        if (intent == null || intent.getParcelableExtra("EVENT_INFO") == null) {
            return Event.EMPTY;
        }
        return (Event) intent.getParcelableExtra("EVENT_INFO");
    }

    /** Whether the intent carries an event (contest, campaign, free gift). */
    public static boolean isEventIntent(@Nullable Intent intent) {
        // For example, an intent without EVENT_INFO gives EMPTY with type NONE, so false; a
        // FREE_GIFT event stored by loadEvent gives true.
        return getEventExtra(intent).getType() != Event.Type.NONE;
    }

    /**
     * Sets the mode's key to true in the dialog arguments, adds the event id for that mode, and
     * shows the dialog only when permissions pass, the activity is a FragmentActivity and its
     * fragment manager is neither destroyed nor past saving state.
     */
    public static void showCollageShareDialog(
            @NonNull final Activity activity,
            @NonNull final PanelDataCenter.LookType type,
            @NonNull final SaveMyLookCollageShareDialog.Mode mode,
            @NonNull final DialogInterface.OnDismissListener listener) {
        final SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();
        final Bundle args = new Bundle();
        args.putBoolean(mode.getKey(), true);
        args.putString("eventId", eventIdFor(activity, mode));
        dialog.setLookType(type);
        dialog.setArguments(args);
        dialog.loadState();
        dialog.setDismissListener(listener);
        if (PermissionChecker.forActivity(activity).pass() && activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fm != null && !fm.isDestroyed()) {
                FragmentTransaction ft = fm.beginTransaction();
                // An earlier dialog under the same tag is removed in the same transaction that
                // adds the new one, so two copies do not stack.
                Fragment old = fm.findFragmentByTag("SaveMyLookCollageShareDialog");
                if (old != null) {
                    ft.remove(old);
                }
                // Committing after state is saved throws IllegalStateException, so in that case
                // the transaction, including the removal of the old dialog, is dropped without a
                // commit.
                if (!fm.isStateSaved()) {
                    ft.addToBackStack(null);
                    dialog.show(ft, "SaveMyLookCollageShareDialog");
                }
            }
        }
    }

    /**
     * Picks the event id for the dialog arguments. BRAND_CAMPAIGN gives the stored campaign id.
     * BC_CONTEST gives the id of the intent's event, which is an empty string when the intent
     * holds none, since getEventExtra then returns EMPTY. Any other mode gives an empty string.
     */
    @NonNull
    private static String eventIdFor(@NonNull final Activity activity,
                                     @NonNull final SaveMyLookCollageShareDialog.Mode mode) {
        switch (mode) {
            case BRAND_CAMPAIGN:
                return BrandCampaignPreferences.getInstance().getBrandCampaignEventId();
            case BC_CONTEST: {
                Event eventExtra = getEventExtra(activity.getIntent());
                if (eventExtra == null) {
                    return "";
                } else {
                    return eventExtra.getEventId();
                }
            }
            default:
                return "";
        }
    }

    /**
     * Resolves the event named by the intent's EventId and EventType extras, stores it on the same
     * intent and then runs onDone. With no intent or no extras it returns without running onDone.
     * For FREE_GIFT and for an empty id, onDone runs synchronously. Otherwise it runs later on the
     * main thread, after the network query ends.
     */
    public static void loadEvent(@Nullable final Intent intent, @Nullable final Runnable onDone) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        final String eventId = bundle.getString("EventId");
        final String eventType = bundle.getString("EventType");
        // The type comes from EventType alone; a missing or unknown value, such as null or
        // "Contest", becomes NONE and falls through to the query.
        Event.Type type = Event.Type.fromKey(eventType);
        switch (type) {
            case FREE_GIFT:
                // A free gift needs no server data, so the event is built here with an empty
                // slogan and share button, the create_my_look string as its post title, and no
                // collage.
                String appNameStringMaybe = Globals.getAppContext().getString(R.string.create_my_look);
                putEventExtra(intent, new Event(
                        eventId,
                        eventType,
                        "",
                        "",
                        appNameStringMaybe,
                        false));
                if (onDone != null) {
                    onDone.run();
                }
                return;
            case BC_CONTEST:
            case BRAND_CAMPAIGN:
            case NONE:
            default:
                break;
        }
        // An empty or missing id cannot be queried, so contest, campaign and untyped intents
        // without one end here with no extra stored.
        if (TextUtils.isEmpty(eventId)) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // The query result is observed on the scheduler given here, and onDone runs through the
        // finally action whether the query succeeds or fails. A FREE_GIFT event returns earlier
        // and never reaches this point.
        new EventUnit(eventId).queryEvent()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() {
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                })
                .subscribe(new Consumer<Event>() {
                    @Override
                    public void accept(final Event event) {
                        // Only a contest event replaces the intent extra.
                        if (event != null && event.getType() == Event.Type.BC_CONTEST) {
                            putEventExtra(intent, event);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure the intent is left unchanged, so getEventExtra keeps
                        // returning whatever was stored before, or EMPTY if nothing was.
                        Log.error(TAG, "queryEvents onFailure", throwable);
                    }
                });
    }

    /**
     * Requests details for this single id, built with the io scheduler, and maps the response to
     * the matching Event, or to EMPTY when the id is absent from the map. A BRAND_CAMPAIGN result
     * is also saved to BrandCampaignPreferences, which eventIdFor and isBcContestIntent read
     * later. Results of other types are only returned.
     */
    private Single<Event> queryEvent() {
        return RequestBuilderHelper
                .loadEventDetails(Collections.singleton(eventId))
                .build(NetworkTaskManagerProvider.getInstance(), io.reactivex.schedulers.Schedulers.io())
                .map(new Function<EventDetailsResponse, Event>() {
                    @Override
                    public Event apply(final EventDetailsResponse response) {
                        Log.debug(TAG, "queryEvents onSuccess");
                        Map<String, Event> eventMap = response.getEvents();
                        Event event = eventMap.containsKey(eventId) ? eventMap.get(eventId) : Event.EMPTY;
                        if (event != null && event.getType() == Event.Type.BRAND_CAMPAIGN) {
                            BrandCampaignPreferences.getInstance().setBrandCampaignEvent(event);
                        }
                        return event;
                    }
                });
    }

    /**
     * Refresh the collage images.
     */
    public static void refreshEvents() {
        // Same as refreshEvents(false), so the live-result branch is taken only when the
        // consultation check passes.
        refreshEvents(false);
    }

    /**
     * Chooses the source of the after image. When the campaign has ended or the consultation check
     * passes, the live makeup result bitmap is used; otherwise the current state of the active
     * image in StatusManager is used. In both branches the before image comes from
     * passBeforeBitmap.
     */
    public static void refreshEvents(boolean brandCampaignEnded) {
        if (brandCampaignEnded || shouldUseConsultation(KernelAccess.currentEditResult())) {
            showCollageFromEngine();
        } else {
            passBeforeBitmap();
            long imageId = StatusManager.getInstance().getImageId();
            // This engine input is handed to decodeAfterBitmap, which releases it after
            // registering it under -11.
            EngineImageInput input = StatusManager.getInstance().getOrCreateImageState(imageId).getCurrentState().getEngineInput();
            decodeAfterBitmap(input);
        }
    }

    /**
     * Fills both collage slots without the consultation check: the before image from the current
     * state of the active image, and the after image from the bitmap cached by AiBaUtils. Unlike
     * refreshEvents, the before image here comes from the current state rather than the makeup
     * state.
     */
    public static void updateCollageView() {
        long imageId = StatusManager.getInstance().getImageId();
        EngineImageInput input = StatusManager.getInstance().getOrCreateImageState(imageId).getCurrentState().getEngineInput();
        decodeBeforeBitmap(input);

        // A fresh input is needed for the after image because decodeBeforeBitmap has already
        // released the first one.
        input = new EngineImageInput();
        input.setBitmap(AiBaUtils.getCachedBitmap());
        decodeAfterBitmap(input);
    }

    /**
     * True when any of the three conditions holds. The static quick-launch check runs first, and
     * dataEditCenter is read only when that check fails.
     */
    public static boolean shouldUseConsultation(DataEditCenter dataEditCenter) {
        return ConsultationModeUnit.isQuickLaunchConfigured() ||
                dataEditCenter.isQuickLaunchExpired() ||
                dataEditCenter.isQrCodeReady();
    }

    /**
     * Registers the live makeup result as the after image under -11, as decodeAfterBitmap does,
     * but with no decode step and no release of the input.
     */
    private static void showCollageFromEngine() {
        passBeforeBitmap();
        final EngineImageInput input = new EngineImageInput();
        input.setBitmap(LiveMakeupCtrl.getResultBitmap());
        ViewEngine
                .getInstance()
                .putImage(-11L, input);
    }

    /**
     * Pass bitmap data from {@link StatusManager} to {@link ViewEngine}.
     */
    @Nullable
    public static Bitmap passBeforeBitmap() {
        long imageId = StatusManager.getInstance().getImageId();
        ImageEditState imageEditState = StatusManager.getInstance().getOrCreateImageState(imageId);
        // The before image comes from the makeup state, not the current state; with no makeup
        // state or no engine input in it, nothing is registered and null is returned.
        EngineImageInput input = imageEditState.getMakeupState() != null ?
                imageEditState.getMakeupState().getEngineInput() :
                null;
        if (input == null) {
            return null;
        }
        return decodeBeforeBitmap(input);
    }

    /**
     * Converts the input's image buffer into a bitmap for the caller and registers the same input
     * under -10. The input is released in the finally block, so the caller must not use it
     * afterwards. A null bitmap is logged as a warning with an OutOfMemoryError, yet the input is
     * still registered and null is returned.
     */
    @Nullable
    private static Bitmap decodeBeforeBitmap(final EngineImageInput input) {
        Bitmap result;
        try {
            result = ImageBufferBridge.toBitmap(input.getImageBuffer());
            if (result == null) {
                Log.warn(TAG, "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }
            // Registration comes after the conversion, so an exception from toBitmap leaves slot
            // -10 unchanged.
            ViewEngine.getInstance().putImage(-10L, input);
        } finally {
            if (input != null) {
                input.release();
            }
        }
        return result;
    }

    /**
     * Same steps as decodeBeforeBitmap but for slot -11, and a null input returns null at once,
     * before any buffer read.
     */
    @Nullable
    public static Bitmap decodeAfterBitmap(final EngineImageInput input) {
        if (input == null) {
            return null;
        }
        Bitmap result;
        try {
            result = ImageBufferBridge.toBitmap(input.getImageBuffer());
            if (result == null) {
                Log.warn(TAG, "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
            }
            ViewEngine.getInstance().putImage(-11L, input);
        } finally {
            if (input != null) {
                input.release();
            }
        }
        return result;
    }

    /**
     * Empties both slots that the decode methods fill; hasCollage looks only at the first of them,
     * -10.
     */
    public static void clearCollage() {
        // -10 holds the collage "before" image, -11 the "after" image
        ViewEngine.getInstance().removeImage(-10L, false);
        ViewEngine.getInstance().removeImage(-11L, false);
    }

    /**
     * Reports whether ViewEngine returns an image for slot -10; the fetched input is released in
     * the finally block, since only its presence matters.
     */
    public static boolean hasCollage() {
        EngineImageInput input = null;
        try {
            input = ViewEngine.getInstance().getImage(-10L);
        } finally {
            if (input != null) {
                input.release();
            }
        }
        return input != null;
    }

    /**
     * True whenever a brand campaign is active in preferences, whatever the intent holds;
     * otherwise only when the intent's event is a contest. For example, a FREE_GIFT intent with no
     * active campaign gives false.
     */
    public static boolean isBcContestIntent(final Intent intent) {
        // Check the preference first.
        final boolean shouldShowShareStatic = BrandCampaignPreferences.getInstance().isBrandCampaignActive();
        if (shouldShowShareStatic) return true;
        // Then the event extra of the intent.
        if (EventUnit.getEventExtra(intent).getType() != Event.Type.BC_CONTEST) return false;
        return true;
    }

    /**
     * An event parsed from the details JSON or built locally and passed between components as a
     * Parcelable. The type stays a raw string and is mapped to Type on each getType call.
     */
    public static class Event implements Parcelable {
        /**
         * Shared placeholder for a missing event; isActive compares against it by reference, and
         * its empty type maps to NONE.
         */
        public static final Event EMPTY = new Event("", "", "", "", "", false);

        private String eventId = "";
        private String type = "";
        private String eventSlogan = "";
        private String shareButton = "";
        private String defaultPostTitle = "";
        /**
         * Never null once a constructor returns: the plain constructor sets an empty list, the
         * JSON constructor a filled ArrayList, and the parcel constructor either a fixed-size list
         * or an empty one.
         */
        private List<ShareTo> shareTo;
        /**
         * Set once by a constructor and carried through the parcel as a single byte, 1 for true
         * and 0 for false.
         */
        private final boolean hasCollage;

        public Event(String eventId, String type, String eventSlogan,
                     String shareButton, String defaultPostTitle, boolean hasCollage) {
            this.eventId = eventId;
            this.type = type;
            this.eventSlogan = eventSlogan;
            this.shareButton = shareButton;
            this.defaultPostTitle = defaultPostTitle;
            this.hasCollage = hasCollage;
            this.shareTo = Collections.emptyList();
        }

        /**
         * Scalar fields use optString and optBoolean, so a missing key becomes an empty string or
         * false. shareTo is required: getJSONArray throws JSONException when it is missing or not
         * an array, and every entry must be an object.
         */
        public Event(JSONObject json) throws JSONException {
            this(
                    json.optString("eventId"),
                    json.optString("type"),
                    json.optString("eventSlogan"),
                    json.optString("shareButton"),
                    json.optString("defaultPostTitle"),
                    json.optBoolean("hasCollage", false)
            );
            final JSONArray array = json.getJSONArray("shareTo");
            shareTo = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shareTo.add(new ShareTo(array.getJSONObject(i)));
            }
        }

        /**
         * Reads fields in the order writeToParcel writes them: five strings, one byte for
         * hasCollage, then the ShareTo array. Changing one side without the other corrupts every
         * later field.
         */
        protected Event(Parcel in) {
            eventId = in.readString();
            type = in.readString();
            eventSlogan = in.readString();
            shareButton = in.readString();
            defaultPostTitle = in.readString();
            hasCollage = in.readByte() != 0;
            Parcelable[] parcels = in.readParcelableArray(ShareTo.class.getClassLoader());
            if (parcels != null) {
                // Arrays.copyOf with ShareTo[].class turns the Parcelable[] into a typed array,
                // and Arrays.asList wraps it as a fixed-size list.
                shareTo = Arrays.asList(Arrays.copyOf(parcels, parcels.length, ShareTo[].class));
            } else {
                // an empty list is written as a null array
                shareTo = Collections.emptyList();
            }
        }

        boolean hasCollage() {
            return hasCollage;
        }

        public String getShareButton() {
            return shareButton;
        }

        /**
         * Parsed on each call; for example, "brandcampaign" gives BRAND_CAMPAIGN because matching
         * ignores case, and an empty string gives NONE.
         */
        public Type getType() {
            return Type.fromKey(type);
        }

        public String getEventId() {
            return eventId;
        }

        /** An event read from an intent or the server; EMPTY and events without an id are not. */
        public boolean isActive() {
            // A locally built event with an empty or null id, such as a FREE_GIFT loaded without
            // EventId, is not active.
            return this != EMPTY && !TextUtils.isEmpty(eventId);
        }

        /** The contest of a contest event: the event itself, whose id is the contest id. */
        public Event getContest() {
            return this;
        }

        public String getEventSlogan() {
            return eventSlogan;
        }

        /**
         * Same value as getEventId.
         */
        public String getId() {
            return eventId;
        }

        /** The event's slogan is the title of its collage page. */
        public String getTitle() {
            return eventSlogan;
        }

        /** The title a post of the photo starts with. */
        public String getPhotoTitle() {
            return defaultPostTitle;
        }

        public String getShareButtonText() {
            return shareButton;
        }

        public String getDefaultPostTitle() {
            return defaultPostTitle;
        }

        /**
         * Returns the shared ShareTo.EMPTY instead of null when there are no destinations, so
         * callers can read its fields directly.
         */
        public ShareTo getFirstShareTo() {
            return shareTo.isEmpty() ? ShareTo.EMPTY : shareTo.get(0);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(eventId);
            dest.writeString(type);
            dest.writeString(eventSlogan);
            dest.writeString(shareButton);
            dest.writeString(defaultPostTitle);
            dest.writeByte((byte) (hasCollage ? 1 : 0));
            // The Object[] from toArray is copied into a ShareTo[] so that it matches the typed
            // parameter of writeParcelableArray.
            Object[] shareTos = shareTo.toArray();
            ShareTo[] shareToArray = CollectionUtils.isEmpty(shareTos) ?
                    null :
                    Arrays.copyOf(shareTos, shareTos.length, ShareTo[].class);
            dest.writeParcelableArray(shareToArray, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
            @Override
            public Event createFromParcel(Parcel in) {
                return new Event(in);
            }

            @Override
            public Event[] newArray(int size) {
                return new Event[size];
            }
        };

        /**
         * The keys are the EventType values from links and the type values of the event JSON; both
         * pass through fromKey.
         */
        public enum Type {
            BC_CONTEST("BCContest"),
            BRAND_CAMPAIGN("BrandCampaign"),
            FREE_GIFT("FreeGift"),
            NONE("None"),;
            private final String key;

            Type(String key) {
                this.key = key;
            }

            /**
             * Linear search that ignores case; null, empty or unknown keys all give NONE, and
             * "none" matches NONE through its own key.
             */
            public static Type fromKey(String key) {
                for (Type type : Type.values()) {
                    if (type.key.equalsIgnoreCase(key)) return type;
                }
                return NONE;
            }
        }
    }

    /**
     * One share destination of an event, read from a shareTo JSON entry; its type depends on both
     * the type key and the page id.
     */
    public static class ShareTo implements Parcelable {
        /**
         * Placeholder returned by Event.getFirstShareTo; its empty type and page id resolve to
         * Type.NONE.
         */
        private static final ShareTo EMPTY = new ShareTo("", "", "", "", "");

        private String shareType = "";
        private String pageId = "";
        private String storyId = "";
        private String contestId = "";
        private String hashTag = "";

        ShareTo(String shareType, String pageId, String storyId, String contestId, String hashTag) {
            this.shareType = shareType;
            this.pageId = pageId;
            this.storyId = storyId;
            this.contestId = contestId;
            this.hashTag = hashTag;
        }

        /**
         * Missing keys become empty strings; note that shareType is read from the JSON key "type".
         */
        ShareTo(JSONObject json) {
            this(
                    json.optString("type"),
                    json.optString("pageId"),
                    json.optString("storyId"),
                    json.optString("contestId"),
                    json.optString("hashTag")
            );
        }

        /**
         * Reads the five strings in the same order that writeToParcel below writes them.
         */
        ShareTo(Parcel in) {
            shareType = in.readString();
            pageId = in.readString();
            storyId = in.readString();
            contestId = in.readString();
            hashTag = in.readString();
        }

        String getContestId() {
            return contestId;
        }

        /**
         * Combines the type key with the kind of page id. For example, "FBPost" with pageId "me"
         * gives FACEBOOK_ME, but with an empty pageId the page type is NONE and no entry matches,
         * so the result is NONE. A non-empty pageId under any other key gives page type ME and
         * therefore NONE too.
         */
        public Type getShareType() {
            return Type.fromKey(shareType, PageIdType.fromString(pageId));
        }

        public String getPageId() {
            return pageId;
        }

        public String getStoryId() {
            return storyId;
        }

        public String getHashTag() {
            return hashTag;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(shareType);
            dest.writeString(pageId);
            dest.writeString(storyId);
            dest.writeString(contestId);
            dest.writeString(hashTag);
        }

        public static final Parcelable.Creator<ShareTo> CREATOR = new Parcelable.Creator<ShareTo>() {
            @Override
            public ShareTo createFromParcel(Parcel in) {
                return new ShareTo(in);
            }

            @Override
            public ShareTo[] newArray(int size) {
                return new ShareTo[size];
            }
        };

        /**
         * Each entry ties a share type key and a page id kind to a ShareUtils target; only
         * FACEBOOK_ME requires page type ME.
         */
        public enum Type {
            FACEBOOK_ME("FBPost", ShareUtils.Target.FACEBOOK_ME, PageIdType.ME),
            TWITTER("Twitter", ShareUtils.Target.TWITTER, PageIdType.NONE),
            INSTAGRAM("Instagram", ShareUtils.Target.INSTAGRAM, PageIdType.NONE),
            WECHAT("WeChat", ShareUtils.Target.WECHAT, PageIdType.NONE),
            WECHAT_MOMENT("WeChatMoments", ShareUtils.Target.WECHAT_MOMENT, PageIdType.NONE),
            NONE("None", ShareUtils.Target.NONE, PageIdType.NONE),;

            private final String key;
            private final ShareUtils.Target target;
            private final PageIdType pageIdType;

            Type(String key, @NonNull ShareUtils.Target target, @NonNull PageIdType pageIdType) {
                this.key = key;
                this.target = target;
                this.pageIdType = pageIdType;
            }

            /**
             * An entry matches only when its key (ignoring case) and its page id type both agree;
             * otherwise the result is NONE.
             */
            public static Type fromKey(final String key, final PageIdType pageIdType) {
                for (Type type : Type.values()) {
                    if (type.key.equalsIgnoreCase(key) && pageIdType == type.pageIdType) {
                        return type;
                    }
                }
                return NONE;
            }

            public String getKey() {
                return key;
            }

            public ShareUtils.Target getTarget() {
                return target;
            }
        }

        public enum PageIdType {
            ME("me"),
            NONE("none"),;
            private final String key;

            PageIdType(String key) {
                this.key = key;
            }

            /**
             * Any non-empty value other than "me" or "none", such as a numeric page id, counts as
             * ME, while null or empty gives NONE; "none" itself matches NONE in the loop.
             */
            public static PageIdType fromString(final String key) {
                for (PageIdType pageIdType : PageIdType.values()) {
                    if (pageIdType.key.equalsIgnoreCase(key)) return pageIdType;
                }
                return TextUtils.isEmpty(key) ? NONE : ME;
            }
        }
    }
}
