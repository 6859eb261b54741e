/*
 * Declares an empty response type with no fields, methods or base class.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

public class UserStatsResponse {
}
