package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.support.v4.app.Fragment;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;

public class EditViewActivity extends BaseFragmentActivity {
    public static boolean openedFromLobby;

    public interface ActivityProvider {
        EditViewActivity getEditActivity();
    }

    public interface PanelState {
    }

    public interface ScanFaceObserver {
    }

    public interface LookMenuListener {
    }

    public static class BusySessions {
    }

    public static class BaseFragment extends Fragment implements ActivityProvider {
        public EditViewActivity getEditActivity() {
            return (EditViewActivity) getActivity();
        }
    }

    public static class BasePanel extends Fragment implements ActivityProvider {
        public EditViewActivity getEditActivity() {
            return (EditViewActivity) getActivity();
        }
    }
}
