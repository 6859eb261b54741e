/*
 * Adds nothing to the inherited entry activity; it only exposes it under this package.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.wxapi;

public class WXEntryActivity extends com.perfectcorp.beautycircle.wxapi.WXEntryActivity {

}
