// Replaces the BeautyCircle network models shared by requests.
package com.cyberlink.beautycircle.model.network;

import com.perfectcorp.model.Model;
import java.util.ArrayList;

public final class NetworkCommon {
    private NetworkCommon() {
    }

    public static class ListResult<T> extends Model {
        public Integer totalSize;
        public ArrayList<T> results;
    }
}
