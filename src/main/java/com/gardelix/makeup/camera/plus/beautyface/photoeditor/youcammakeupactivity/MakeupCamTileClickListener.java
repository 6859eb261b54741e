/*
 * Opens the live makeup camera from the launcher's camera tile in three stages. onClick hides the
 * try-camera hint, stops on unsupported devices or repeated taps, disables the tiles and requests
 * the camera permissions. Once they are granted, MakeupCamPermissionCallback turns GPS on and
 * calls goNextPage. In consultation mode that follows the brand's deep link; otherwise it logs the
 * launch, starts the camera and finishes the launcher. Every stage shares the LauncherFragment in
 * fragment, whose tileBusy flag and tile state they change.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLauncherTileClicksEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.ActionUrlHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.utility.PermissionHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupcamera.CameraCtrl;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationLogger;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.checks.Checks;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

/**
 * Click handler for the camera tile on the launcher.
 */
class MakeupCamTileClickListener implements View.OnClickListener
{
	/**
	 * The launcher page whose flags, buttons and activity every stage reads; the permission
	 * callback reaches it through this field as well.
	 */
	final LauncherFragment fragment;

	MakeupCamTileClickListener(LauncherFragment launcherFragment)
	{
		this.fragment = launcherFragment;
	}

	@Override
	public void onClick(View view)
	{
		// Outside consultation mode, the first click records that the camera tile was seen and
		// hides its hint.
		if (!QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && fragment.tryMoreCamBtn != null)
		{
			PreferenceHelper.setTriedMoreCam(true);
			fragment.tryMoreCamBtn.setVisibility(View.INVISIBLE);
		}
		Log.debug("YMK173022-0001", "MemoryDumper");
		Log.debug("YMK173022-0001", "showNoCameraHint");
		// When the no-camera hint is shown, the click ends here and the button stays enabled.
		if (fragment.isDeviceUnsupported())
		{
			Log.debug("YMK173022-0001", "showNoCameraHint return");
			return;
		}
		Log.debug("YMK173022-0001", "isButtonClicked=" + fragment.tileBusy);
		// Guards against repeated taps. The flag is set and the button disabled before the
		// permission request starts, so a second tap during the request is ignored.
		if (fragment.tileBusy)
		{
			Log.debug("YMK173022-0001", "isButtonClicked return");
			return;
		}
		fragment.tileBusy = true;
		Log.debug("YMK173022-0001", "setButtonClickable");
		fragment.setTilesClickable(false);
		// When the activity is no longer alive, no request is made. The button then stays disabled
		// and the flag stays set.
		if (ActivityUtils.isAlive(fragment.getActivity()))
		{
			Log.debug("YMK173022-0001", "createCameraPermissions");
			// The request is built only for a live activity, and onClick has already checked that
			// liveness.
			PermissionRequest permissionRequest = this.buildCameraPermission(fragment.getActivity());
			Log.debug("YMK173022-0001", "RuntimePermissions#requestPermissions");
			// The callback gets request code 1, and errors from the request stream go to the
			// shared error consumer.
			permissionRequest.requestPermissions().subscribe(
					new MakeupCamPermissionCallback(this, permissionRequest, 1, permissionRequest), RxSchedulers.ERROR_CONSUMER);
		}
		Log.debug("YMK173022-0001", "end of method");
	}

	/**
	 * Camera permissions are required and the extra camera permissions are optional.
	 * R.string.permission_camera_fail is the text for the denial dialog.
	 */
	private PermissionRequest buildCameraPermission(Activity activity)
	{
		Checks.checkActivity(activity);
		// The denial text goes into the dialog builder, and CameraCtrl supplies both the required
		// and the optional permission lists.
		return PermissionHelper.buildPermissionDialog(activity, R.string.permission_camera_fail)
							   .setRequiredPermissions(CameraCtrl.getRequiredPermissions())
							   .setOptionalPermissions(CameraCtrl.getOptionalPermissions())
							   .build();
	}

	/**
	 * Navigation happens only when both the activity and the fragment pass the permission checker,
	 * so a callback that arrives after teardown does nothing.
	 */
	final void goNextPage()
	{
		// Both the activity and the fragment must pass; if either fails, the whole check fails.
		if (!PermissionChecker.allOf(PermissionChecker.forActivity(fragment.getActivity()), PermissionChecker.forFragment(fragment)).pass())
			return;

		Log.debug("YMK173022-0001", "getMakeupCamDeepLink");
		// The brand's link is read on every navigation, before the consultation-mode check.
		String consultationLink = ConsultationModeUnit.getCurrentBrand().getMakeupCamDeepLink();

		Log.debug("YMK173022-0001", "check consultation mode and deep link");
		// The deep link is followed only in consultation mode and only when the brand link is
		// non-empty. Otherwise the regular camera path and its analytics run.
		if (QuickLaunchPreferenceHelper.QuickLaunchSettings2.isConsultationModeEnabled() && !consultationLink.isEmpty())
		{
			Log.debug("YMK173022-0001", "startDeepLink");
			startDeepLink(consultationLink);
		}
		else
		{
			Log.debug("YMK173022-0001", "logEvent");
			logLauncherEvents();

			Log.debug("YMK173022-0001", "startCameraActivity");
			startCameraActivity();
			// The ad call runs even when startCameraActivity skipped the launch because the
			// fragment check failed.
			fragment.meraAD.ADD_Chalao();
		}
	}

	/**
	 * Any Throwable from the action URL launch is caught, logged in both logs and shown as an
	 * unsupported deep link alert, so a bad link never crashes the launcher.
	 */
	private void startDeepLink(String link)
	{
		try
		{
			Log.debug("YMK173022-0001", "startActivityByActionUrl start");
			ActionUrlHelper.startActivityByActionUrl(link, fragment.getActivity(), new Intent());
			Log.debug("YMK173022-0001", "startActivityByActionUrl end");
		}
		catch (Throwable ex)
		{
			// The failure is written both to the debug log and to the consultation log.
			Log.debug("YMK173022-0001", "startActivityByActionUrl failed", ex);
			ConsultationLogger.logInfo("YMK173022-0001", " startActivityByActionUrl failed", ex);
			// UnsupportedDeepLinkDismissListener is given this listener for the alert's dismissal.
			ActionUrlHelper.showErrorDialog(
					fragment.getActivity(),
					R.string.Message_Dialog_unsupported_deeplink,
					new UnsupportedDeepLinkDismissListener(this));
			Log.debug("YMK173022-0001", "showAlertDialog end", ex);
		}

	}

	private void logLauncherEvents()
	{
		new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.LiveMakeup).send();
		new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.CAM, YMKLauncherEvent.Operation.CLICK).send();
		// The source is set before the camera starts so the live camera events credit the
		// launcher.
		YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.LAUNCHER);
	}

	private void startCameraActivity()
	{
		Log.debug("YMK173022-0001", "PermissionChecker.forActivity(LauncherFragment)");
		// The fragment is checked again because logging runs first. The hosting activity is
		// finished only after the camera activity has been started.
		if (PermissionChecker.forFragment(fragment).pass())
		{
			Log.debug("YMK173022-0001", "startCameraActivity");
			ActivityHelper.startCameraActivity(fragment.getActivity());
			Log.debug("YMK173022-0001", "finish Activity");
			fragment.finishActivity();
		}
	}
}
