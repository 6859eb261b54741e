package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;

/**
 * Dismiss-only handler for the unsupported deep link alert; it leaves the launcher where it is.
 */
class LauncherFragment$27$2 implements DialogInterface.OnClickListener
{
	final MakeupCamTileClickListener outer;

	LauncherFragment$27$2(MakeupCamTileClickListener listener)
	{
		this.outer = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
