/*
 * Groups the plain data models used for in-app purchases and the web store: app and init info,
 * purchase, restore and state payloads, event requests with their payloads, and responses that
 * carry IAPWebStoreHelper item data. Each class extends Model and holds public fields, with no
 * logic beyond a few constructors. Several constructors turn null or empty strings into empty
 * strings, so those fields are never null after construction. TrialDay maps a missing value to
 * zero. Request classes pair an eid with a payload list or object built from the payload classes.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.iap;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.List;

public class IAPStruct {

    /**
     * An object when fetching application info.
     */
    public static final class AppInfo extends Model {
        public String version;
        public String appversion;
        public String templateVer;
        public String timezone;
        public String country;
        public String resolution;

        public boolean iap;
        public boolean hd;
        public boolean videoRecord;

        public String vendor;
        public String model;
        public String platform;
        public String product;
        public String buildType;
        public String umaId;

        public String phoneid;
        public String hwid;
        public String versiontype;
        public String sr;
        public String subscribeVer;
        public String lang;
        public int osversion;

        public String adUnitContetVer;
    }

    /**
     * Initial information.
     */
    public static final class InitObject extends Model {
        public String appVersion;
        public int allowNotifyStartHour;
        public int allowNotifyEndHour;
        public int pollMins;
        public int adHours;
        public String status;
        public String countryCode;
        public String adDomain;
        public String adTestbedDomain;
        public String amazonCDNDomain;

        public String heServerDomain;
        public String productiondomain;
        public String testbeddomain;
        public String feedbackdomain;
        public String feedbacktestbeddomain;
        public String perfectcorpdomain;
        public String perfectcorptestbeddomain;
        public String sendFeedback;
    }

    public static final class TemplateVerList extends Model {
        public String type;
        /**
         * Held as a float, so versions compare numerically rather than as text.
         */
        public float ver;

        public TemplateVerList(String type, float ver){
            this.type = type;
            this.ver = ver;
        }
    }

    /**
     * An object when fetching application info.
     */
    public static final class PayloadAppInfo extends Model {
        /**
         * No constructor sets these, so either may stay null until assigned.
         */
        public AppInfo appInfo;
        public InitObject initObj;
    }

    /**
     * The report of download status of collection.
     */
    public static final class PayloadDownload extends Model {
        public String guid;
        public String status;

        public PayloadDownload(String guid, String status) {
            // Turns a null or empty guid or status into an empty string, so readers need no null
            // check on these fields.
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.status = TextUtils.isEmpty(status) ? "" : status;
        }
    }

    /**
     * app interface for iap handling
     */

    /*
    * pid model
    * */
    public static final class IapItem extends Model {
        public String pid;

        /**
         * Leaves pid null.
         */
        public IapItem() {

        }

        public IapItem(String pid) {
            this.pid = pid;
        }
    }

    public static final class IapInfoRequest extends Model {
        public String eid;
        /**
         * One entry per product id, each giving its price, amount and purchase flag.
         */
        public List<IAPStruct.PayloadIapInfo> payload;
    }

    public static final class PayloadIapInfo extends Model {
        public String pid;
        public String amount;
        public String price;
        public boolean purchase;

        /**
         * Parameters come as pid, price, amount, while the fields are declared amount first, so
         * callers must pass the price second.
         */
        public PayloadIapInfo(String pid, String price, String amount, boolean purchase) {
            this.pid = pid;
            this.amount = amount;
            this.price = price;
            this.purchase = purchase;
        }
    }

    public static final class PayloadIapState extends Model {
        /**
         * Two independent flags: a user can be reported as subscribed, pro, both or neither.
         */
        public boolean subscribed;
        public boolean pro;

        public PayloadIapState(boolean subscribed, boolean pro) {
            this.subscribed = subscribed;
            this.pro = pro;
        }
    }

    public static final class PidList extends Model {
        public ArrayList<IapItem> pids;

        /**
         * Starts with an empty, non-null list so items can be added at once; the other constructor
         * stores the list it is given, null included.
         */
        public PidList() {
            this.pids = new ArrayList<>();
        }

        public PidList(ArrayList<IapItem> pids) {
            this.pids = pids;
        }
    }

    public static final class IapPurchase extends Model {
        public String pid;
        public String status;

        /**
         * Leaves pid and status null.
         */
        public IapPurchase() {

        }

        public IapPurchase(String pid, String status) {
            this.pid = pid;
            this.status = status;
        }
    }

    public static final class PayloadIapPurchase extends Model {
        /**
         * Carries one purchase, the restored pid list and the resulting state; all three stay null
         * with the empty constructor.
         */
        public PidList restore;
        public IapPurchase purchase;
        public PayloadIapState iapState;

        public PayloadIapPurchase() {

        }
        /**
         * Arguments come as purchase, restore, state, which differs from the field order.
         */
        public PayloadIapPurchase(IapPurchase purchase, PidList restore, PayloadIapState iapState) {
            this.iapState = iapState;
            this.restore = restore;
            this.purchase = purchase;
        }
    }

    public static final class ProList extends Model {
        /**
         * Stays null unless assigned, since no constructor is declared.
         */
        public ArrayList<IapItem> pro;
    }

    public static final class SubscribedList extends Model {
        public ArrayList<IapItem> subscribe;
    }

    public static final class PayloadIapRestore extends Model {
        /**
         * Like PayloadIapPurchase without a single purchase: only the restored ids and the state.
         */
        public ArrayList<IapItem> pids;
        public PayloadIapState iapState;

        public PayloadIapRestore() {

        }

        public PayloadIapRestore(ArrayList<IapItem> pids, PayloadIapState iapState) {
            this.pids = pids;
            this.iapState = iapState;
        }
    }





    /**
     * The Model of request for download/purchase/free try
     */
    public static final class BCEventItemInfoRequest extends Model {
        public String eid;
        /**
         * One PayloadItemInfo per item the event concerns.
         */
        public List<PayloadItemInfo> payload;
    }

    /**
     * The Model of payload embedded inside BCEventItemInfoRequest.
     */
    public static final class PayloadItemInfo extends Model {
        public String guid;
        public String download;
        public boolean purchase;

        /**
         * status is stored in download and isPaid in purchase; a null or empty guid or status
         * becomes an empty string.
         */
        public PayloadItemInfo(String itemGuid, String status, boolean isPaid) {
            this.guid = TextUtils.isEmpty(itemGuid) ? "" : itemGuid;
            this.download = TextUtils.isEmpty(status) ? "" : status;
            this.purchase = isPaid;
        }
    }

    /**
     * The model of an app event request.
     */
    public static final class BCEventAppRequest extends Model {
        public String eid;
        /**
         * Typed as Model, so any payload class here can be attached to an app event.
         */
        public Model payload;
    }

    /**
     * free try response.
     */
    public static final class FreeTryResponse extends Model {
        public String eid;
        public String itemGUID;
        /**
         * Item metadata uses the IAPWebStoreHelper type shared with DownloadItemResponse.
         */
        public IAPWebStoreHelper.ItemMetaData item;
    }

    /**
     * The response of download item.
     */
    public static final class DownloadItemResponse extends Model {
        public String eid;
        public String type;
        public IAPWebStoreHelper.ItemMetaData item;
    }

    /**
     * The response of use item.
     */
    public static final class UseItemResponse extends Model {
        public String eid;
        public String guid;
        public String type;
        public IAPWebStoreHelper.SubItemInfo subItem;
    }

    /**
     * How preview page looks like.
     */
    public static final class PayloadPreviewInfo extends Model {
        public int selectedIndex;
        public PayloadPreviewInfo(int i) {
            this.selectedIndex = i;
        }
    }

    public static final class PayloadPreviewInfoRequest extends Model {
        public String eid;
        /**
         * Carries the deeplink preview model, not PayloadPreviewInfo.
         */
        public PayloadDeeplinkPreviewInfo payload;
    }

    /**
     * Payload inside the PayloadPreviewInfoRequest.
     */
    public static final class PayloadDeeplinkPreviewInfo extends Model {
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;

        /**
         * Package-private, so only code in this package builds it; a null or empty title becomes
         * an empty string, while size and index are stored unchecked.
         */
        PayloadDeeplinkPreviewInfo(String contentTitle, int itemSize, int selectedIndex) {
            this.contentTitle = TextUtils.isEmpty(contentTitle) ? "" : contentTitle;
            this.itemSize = itemSize;
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * Trial days, 0 when absent.
     */
    public static final class TrialDay extends Model {
        public Integer trialDay;

        /**
         * A null field yields 0 and a stored 7 yields 7, so callers can unbox the result without a
         * null check.
         */
        public Integer getTrialDay(){
            return trialDay == null ? 0 : trialDay;
        }
    }
}
