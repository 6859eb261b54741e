/*
 * Dialog click listener that dismisses the dialog the same way for every button, whatever value
 * which carries.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.DialogInterface;

class UnsupportedDeepLinkDismissListener implements DialogInterface.OnClickListener
{
	final MakeupCamTileClickListener outer;

	UnsupportedDeepLinkDismissListener(MakeupCamTileClickListener listener)
	{
		this.outer = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
