/*
 * Fills in the base picker's hooks for the flow where an outside caller asks for a photo. The
 * chosen image opens in the intent-specific editor, and the editor's result goes back to that
 * caller. The camera is turned off, and clearing the session resets the global edit state, the
 * selected path and the image ids together.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.ActivitySetup;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;

public final class LibraryPickerActivityForIntent extends LibraryPickerActivity
{
	@Override
	protected State createState()
	{
		return new State("editViewForIntent");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivitySetup.apply(this);
	}

	@Override
	protected void clearEditSession()
	{
		// All three are reset together so no image left over from an earlier session reaches the
		// editor.
		Globals.resetEditState();
		Globals.getInstance().setSelectedPath(null);
		StatusManager.getInstance().setImageIds(null, null);
	}

	@Override
	protected void prepareEditIntent(Intent intent)
	{
		// Passes false so the editor is told not to finish every activity, which keeps the chain
		// back to the caller in place for the forwarded result.
		intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", false);
		// The editor answers the outside caller in place of this picker.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	}

	@Override
	protected void clearSelectedPath()
	{
		// Only the path is cleared here; unlike clearEditSession, the global edit state and the
		// image ids are left as they are.
		Globals.getInstance().setSelectedPath(null);
	}

	@Override
	protected Class<?> getEditViewActivityClass()
	{
		return EditViewActivityForIntent.class;
	}

	/** The outside caller waits for a photo: no way out to the launcher's camera. */
	@Override
	protected boolean isCameraAllowed()
	{
		return false;
	}
}
