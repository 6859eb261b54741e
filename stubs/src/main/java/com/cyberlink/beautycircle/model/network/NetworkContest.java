// Replaces the BeautyCircle contest client.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Contest;
import com.pf.common.utility.PromisedTask;

public final class NetworkContest {
    private NetworkContest() {
    }

    public static PromisedTask<Void, Void, Contest.ContestInfoResult> getContestInfo(Long contestId) {
        return BcServer.promise(() -> BcServer.getJson("/contest/info", BcServer.params("contestId", contestId),
                Contest.ContestInfoResult.class));
    }
}
