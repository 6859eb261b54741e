/*
 * Plain model of a status string and a result list of strings.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetSubscriptionIdsResponse extends Model {
    public String status;
    public ArrayList<String> result;
}
