// Replaces the BeautyCircle consultation-server client: call ids and call history.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcServer;
import com.pf.common.utility.PromisedTask;
import com.perfectcorp.model.Model;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DoNetworkCall {
    private DoNetworkCall() {
    }

    public static class GetCallIdResponse extends Model {
        public String callId;
        public long guestId = -1L;
        public String guestToken;
        public String guestEmail;

        public String getCallId() {
            return callId;
        }

        public long getGuestId() {
            return guestId;
        }

        public String getGuestToken() {
            return guestToken;
        }

        public String getGuestEmail() {
            return guestEmail;
        }
    }

    public static class ProductInfo extends Model {
        public List<String> keys;

        public List<String> getKeys() {
            return keys;
        }
    }

    public static class CallHistory extends Model {
        public String callId;
        public long startTime;
        public ProductInfo productInfo;

        public String getCallId() {
            return callId;
        }

        public long getStartTime() {
            return startTime;
        }

        public ProductInfo getProductInfo() {
            return productInfo;
        }
    }

    public static class CallHistoryResponse extends Model {
        public List<CallHistory> histories = new ArrayList<>();
        public Long nextCursor;

        public static CallHistoryResponse fromCallHistory(CallHistory history) {
            CallHistoryResponse response = new CallHistoryResponse();
            if (history != null) {
                response.histories = new ArrayList<>(Collections.singletonList(history));
            }
            return response;
        }

        public List<CallHistory> getHistories() {
            return histories;
        }

        public Long getNextCursor() {
            return nextCursor;
        }
    }

    /** How far a participant has read the call's messages. */
    public static class MsgOffset extends Model {
        public String callId;
        public long offset;

        public MsgOffset(String callId, long offset) {
            this.callId = callId;
            this.offset = offset;
        }
    }

    public static PromisedTask<Void, Void, GetCallIdResponse> requestCallId() {
        return BcServer.promise(() -> BcServer.getJson("/doserver/call/call-id", null, GetCallIdResponse.class));
    }
}
