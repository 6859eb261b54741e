/*
 * Top bar for the library picker, reacting to the page's view type and to session changes. The
 * library page calls setViewType, which sets which buttons and title show and then calls
 * setRightButtonAction to lay out the right side. The camera button shows only when
 * setCameraAllowed(true) was called and the current mode enables it, so the allow flag should be
 * set before the view type. Right-side taps go to a registered RightButtonListener. A
 * StatusManager session listener keeps the title set to the current album's name.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.librarypicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.ActivityHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.Globals;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.MediaHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLiveCamEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKLivePhotoEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.clflurry.YMKSelectPhotoEvent;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.database.Album;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity.LauncherActivity;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.util.Objects;
import java.util.UUID;

public class TopBarFragment extends Fragment implements StatusManager.SessionListener
{
	private static final String TAG = "TopBarFragment";
	/**
	 * Created once when the class loads, so every instance shares this value.
	 */
	public static final UUID instanceId = UUID.randomUUID();

	// camera button, opens the camera (whose back leads to the launcher)
	private View cameraButton;
	private View backButtonContainer;
	private View backTextButton;
	private View deleteButton;
	private TextView rightCancelText;
	private TextView titleView;
	private RightButtonListener rightButtonListener;

	public enum ViewType {
		PHOTO_VIEW,
		ALBUM_VIEW,
		PHOTO_ZOOM_VIEW,
	}

	//buttons that are on the right side
	public enum RightButtonAction {
		NONE,
		SELECT,
		CANCEL,
	}

	/**
	 * Null until setViewType runs; the camera click's analytics and updateRightButtons both read
	 * it.
	 */
	private ViewType viewType;
	private RightButtonAction rightButtonAction = RightButtonAction.NONE;
	/**
	 * Stored so PHOTO_ZOOM_VIEW can restore the caller's choice; other view types ignore it and
	 * pass true.
	 */
	private boolean cameraButtonEnabled;
	/**
	 * Defaults to false, so the camera button stays hidden until setCameraAllowed(true) is
	 * followed by an update.
	 */
	private boolean cameraAllowed;

	public interface RightButtonListener
	{
		void onRightButtonAction(RightButtonAction action);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Hides the camera button again on resume while the camera is not allowed.
		if (!cameraAllowed)
		{
			updateCameraButton(false);
		}
	}

	private final View.OnClickListener backClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			handleBackClicked();
		}
	};

	/**
	 * The library view fragment gets the first chance to handle back; only when it returns false
	 * does the activity go back. Any exception, such as a missing activity or fragment, is logged
	 * and swallowed.
	 */
	public void handleBackClicked()
	{
		try
		{
			LibraryViewFragment libraryViewFragment = (LibraryViewFragment) Objects.requireNonNull(getActivity()).
					getSupportFragmentManager().findFragmentById(R.id.fragment_library_view);
			if (!libraryViewFragment.handleBackPressed())
			{
				getActivity().onBackPressed();
			}
		}
		catch (Exception e)
		{
			Log.error(TAG, "handleButtonBackClicked " + e);
		}
	}

	private final View.OnClickListener cameraClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The event sent depends on the current view type, which the library page sets.
			switch (viewType)
			{
				case PHOTO_ZOOM_VIEW:
					new YMKLivePhotoEvent(YMKLivePhotoEvent.Operation.LiveCam).send();
					break;
				case PHOTO_VIEW:
					new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.SELECT_PHOTO).send();
					break;
				case ALBUM_VIEW:
					new YMKSelectPhotoEvent.Builder(YMKSelectPhotoEvent.Operation.LIVE_CAM, YMKSelectPhotoEvent.Page.ALBUM).send();
					break;
				default:
					break;
			}
			returnToLauncher();
		}
	};

	/**
	 * Starts the camera with the current intent's extras, a launcher back target and
	 * KEEP_CURRENT_SETTING. Does nothing if the fragment is detached.
	 */
	public void returnToLauncher()
	{
		Activity activity = getActivity();
		if (activity == null)
		{
			return;
		}

		final String BACK_TARGET_CLASS = Globals.getInstance().getString(R.string.BACK_TARGET_CLASS);
		final Intent intent = new Intent().putExtras(activity.getIntent()).putExtra(BACK_TARGET_CLASS, LauncherActivity.class).putExtra("KEEP_CURRENT_SETTING", true);

		// A Source already present in the copied extras is kept; otherwise the album camera is
		// recorded as the source.
		if (intent.getExtras() != null && intent.getExtras()
				.get("Source") == null)
		{
			YMKLiveCamEvent.Source.ALBUM_CAM.writeTo(intent);
		}

		// The downloaded template key is dropped so it is not passed on to the camera.
		if(intent.hasExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE"))
		{
			intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
		}

		ActivityHelper.launchCamera(activity, intent);
		// This activity is finished after the camera starts, so going back does not return to
		// the picker.
		activity.finish();
	}

	private final View.OnClickListener rightButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// With no listener registered, right-button taps do nothing.
			if (rightButtonListener != null)
			{
				rightButtonListener.onRightButtonAction(rightButtonAction);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		View view = layoutInflater.inflate(R.layout.fragment_top_bar, viewGroup, false);

		titleView = (TextView) view.findViewById(R.id.moduleTitle);
		// The title is set once from the current session before the listener is added;
		// onDestroyView removes the listener again.
		updateTitle(StatusManager.getInstance().getSessionId());
		StatusManager.getInstance().addSessionListener(this);

		backButtonContainer = view.findViewById(R.id.topToolBarBackBtnContainer);
		backButtonContainer.setOnClickListener(backClickListener);

		backTextButton = view.findViewById(R.id.topToolBarBackTextBtn);
		backTextButton.setOnClickListener(backClickListener);

		cameraButton = view.findViewById(R.id.topToolBarCameraBtn);
		cameraButton.setOnClickListener(cameraClickListener);

		deleteButton = view.findViewById(R.id.topToolBarDeleteBtn);
		// Both right buttons share one listener, which reports the current rightButtonAction
		// rather than which button was tapped.
		deleteButton.setOnClickListener(rightButtonClickListener);

		rightCancelText = (TextView) view.findViewById(R.id.topToolBarRightCancelText);
		rightCancelText.setOnClickListener(rightButtonClickListener);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		StatusManager.getInstance().removeSessionListener(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Globals.getLeakWatcher().watch(this);
	}

	@Override
	public void onSessionChanged(long sessionId)
	{
		// Notifications for any session other than the current one are ignored.
		if (StatusManager.getInstance().getSessionId() != sessionId)
		{
			return;
		}

		updateTitle(sessionId);
	}

	/**
	 * Shows the current album's name. It falls back to the default title when the session id is
	 * -1, the album is not found, or its name is null or empty.
	 */
	private void updateTitle(long sessionId)
	{
		// Guards calls that arrive before onCreateView has found the title view.
		if (null == titleView)
		{
			return;
		}

		if (sessionId == -1)
		{
			titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
		}
		else
		{
			Album currentAlbum = MediaHelper.getAlbumDao().getAlbum(sessionId);
			String albumName = null;
			if (currentAlbum != null)
			{
				albumName = currentAlbum.getName();
			}

			if (albumName == null || albumName.isEmpty())
			{
				titleView.setText(AppContext.getContext().getString(R.string.LibraryView_Makeup_title));
			}
			else
			{
				titleView.setText(albumName);
			}
		}
	}

	/**
	 * Must run after onCreateView, because it uses the views found there. Each case ends with
	 * setRightButtonAction, which runs updateRightButtons and may change the back and camera
	 * buttons again.
	 */
	public void setViewType(ViewType viewType)
	{
		this.viewType = viewType;

		switch (viewType)
		{
			case PHOTO_ZOOM_VIEW:
				backButtonContainer.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.INVISIBLE);
				updateCameraButton(cameraButtonEnabled);
				backTextButton.setVisibility(View.VISIBLE);
				setRightButtonAction(RightButtonAction.NONE);
				break;
			case PHOTO_VIEW:
				backButtonContainer.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.VISIBLE);
				updateCameraButton(true);
				backTextButton.setVisibility(View.GONE);
				setRightButtonAction(RightButtonAction.SELECT);
				break;
			case ALBUM_VIEW:
				backButtonContainer.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.VISIBLE);
				updateCameraButton(true);
				backTextButton.setVisibility(View.GONE);
				rightCancelText.setVisibility(View.INVISIBLE);
				setRightButtonAction(RightButtonAction.NONE);
				break;
		}
	}

	/**
	 * Both flags must be true; for example, allowed=false with enabled=true leaves the button
	 * GONE.
	 */
	private void updateCameraButton(boolean cameraButtonEnabled)
	{
		if (cameraAllowed && cameraButtonEnabled)
		{
			cameraButton.setVisibility(View.VISIBLE);
		}
		else
		{
			cameraButton.setVisibility(View.GONE);
		}
	}

	public void performCameraClick()
	{
		cameraButton.performClick();
	}

	public void setRightButtonAction(RightButtonAction action)
	{
		rightButtonAction = action;
		updateRightButtons();
	}

	public void setRightButtonListener(RightButtonListener listener)
	{
		this.rightButtonListener = listener;
	}

	/**
	 * Only PHOTO_VIEW with SELECT or CANCEL uses the right-side buttons, with the title anchored
	 * left of the cancel text. CANCEL hides back and camera while a selection is active.
	 */
	private void updateRightButtons()
	{
		if (viewType == ViewType.PHOTO_VIEW)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarRightCancelText);

			switch (rightButtonAction)
			{
				case SELECT:
					deleteButton.setVisibility(View.VISIBLE);
					rightCancelText.setVisibility(View.GONE);
					backButtonContainer.setVisibility(View.VISIBLE);
					updateCameraButton(true);
					return;

				case CANCEL:
					deleteButton.setVisibility(View.GONE);
					rightCancelText.setVisibility(View.VISIBLE);
					backButtonContainer.setVisibility(View.INVISIBLE);
					updateCameraButton(false);
					return;

				default:
					break;
			}
		}

		// Every other combination, including PHOTO_VIEW with NONE, ends here. The title's LEFT_OF
		// anchor moves to the apply container, and both right buttons are hidden.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
		params.addRule(RelativeLayout.LEFT_OF, R.id.topToolBarApplyBtnContainer);
		deleteButton.setVisibility(View.GONE);
		rightCancelText.setVisibility(View.GONE);
		backButtonContainer.setVisibility(View.VISIBLE);
	}

	public void setCameraButtonEnabled(boolean enabled)
	{
		// Remembered for a later PHOTO_ZOOM_VIEW and applied now, still gated by cameraAllowed.
		cameraButtonEnabled = enabled;
		updateCameraButton(enabled);
	}

	public void setCameraAllowed(boolean cameraAllowed)
	{
		// Only stores the flag; the button changes on the next setViewType,
		// setCameraButtonEnabled, right-button update or onResume.
		this.cameraAllowed = cameraAllowed;
	}
}
