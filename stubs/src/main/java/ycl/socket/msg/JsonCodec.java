// Replaces the live/consultation socket library's JSON codec: one shared Gson.
package ycl.socket.msg;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JsonCodec {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonCodec() {
    }
}
