// Replaces the maker's common library (com.pf.common.gson.GsonHolder): the shared Gson instance.
package com.pf.common.gson;

import com.google.gson.Gson;

public final class GsonHolder {

    public static final Gson GSON = new Gson();

    private GsonHolder() {
    }
}
