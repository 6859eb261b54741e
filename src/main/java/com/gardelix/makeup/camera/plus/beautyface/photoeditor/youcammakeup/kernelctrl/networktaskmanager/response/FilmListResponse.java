/*
 * Builds the films of one page from the answer's films array once, at construction, and keeps the
 * answer's count of films across all pages.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One page of the films (beauty tips) of a category and how many there are in all. Each film keeps
 * its own JSON object, so the films are built from the JSON answer rather than by Gson.
 */
public class FilmListResponse extends BaseResponse {

    private final List<Film> films;
    private final int totalCount;

    public FilmListResponse(String responseText) throws IOException, JSONException {
        super(responseText);
        JSONArray array = json.optJSONArray("films");
        List<Film> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // A non-object element throws, so one bad film fails the whole page.
                list.add(new Film(array.getJSONObject(i)));
            }
        }
        films = Collections.unmodifiableList(list);
        // The count across all pages, 0 when absent; for example a page of 20 films may carry a
        // totalCount of 45.
        totalCount = json.optInt("totalCount");
    }

    public List<Film> getFilms() {
        return films;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
