package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.ymk.category.Film;

import java.util.Collections;
import java.util.List;

/**
 * One page of the films (beauty tips) of a category and how many there are in all; read by Gson.
 */
public class FilmListResponse extends GsonBaseResponse {

    private List<Film> films;
    private int totalCount;

    public List<Film> getFilms() {
        return films != null ? films : Collections.<Film>emptyList();
    }

    public int getTotalCount() {
        return totalCount;
    }
}
