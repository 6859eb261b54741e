/*
 * Links the permission result to the launcher tile: on a grant it enables location through
 * CameraCtrl with the same request, then asks MakeupCamTileClickListener to navigate.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.Log;

/**
 * Runs once the camera permission request completes with the required permissions granted; it
 * turns GPS on and then opens the next page.
 */
class MakeupCamPermissionCallback extends PermissionRequest.PermissionCallback
{
	final MakeupCamTileClickListener outer;

	final PermissionRequest permissionRequest;

	/**
	 * request and requestCode go to the base callback, while permissionRequest is kept for the GPS
	 * step. The tile listener passes the same request for both, with code 1.
	 */
	MakeupCamPermissionCallback(MakeupCamTileClickListener listener, PermissionRequest request, int requestCode, PermissionRequest permissionRequest)
	{
		super(request, requestCode);
		this.outer = listener;
		this.permissionRequest = permissionRequest;
	}

	@Override
	public void onPermissionGranted()
	{
		Log.debug("YMK173022-0001", "turnOnGpsWhenPermissionGranted");
		// The GPS step runs before navigation because goNextPage may finish the hosting activity.
		CameraCtrl.turnOnGpsWhenPermissionGranted(outer.fragment.getActivity(), permissionRequest);
		Log.debug("YMK173022-0001", "goNextPage");
		outer.goNextPage();
	}
}
