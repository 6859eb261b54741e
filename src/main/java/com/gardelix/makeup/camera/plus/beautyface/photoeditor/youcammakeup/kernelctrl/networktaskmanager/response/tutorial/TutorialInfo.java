/*
 * Plain holder of a tutorial's id, title and url, all public and null until set.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.tutorial;

/**
 * A tutorial page of a makeup feature; read by Gson.
 */
public class TutorialInfo {
    public String id;
    public String title;
    public String url;
}
