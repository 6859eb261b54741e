/*
 * Ad listener type that adds nothing to AdConfig's state listener.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ad;

public interface AdListenerAdapter extends AdConfig.AdStateListener {}
