// Stand-in for the camera device view library: a plain view with no camera device behind it.
package com.pf.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pf.cameraview.utils.PictureCallback;

import java.io.ByteArrayOutputStream;

public abstract class BaseCamera extends FrameLayout {
    public interface CameraLiveViewEventsListener {
        void onStarted(BaseCamera camera);

        void onError(Throwable error);

        void onStopped(BaseCamera camera);
    }

    /** Preview and picture sizes asked for when starting. */
    public static class Parameters {
        public final int previewWidth;
        public final int previewHeight;

        public Parameters(int previewWidth, int previewHeight) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }
    }

    /** Takes pictures while the camera runs. */
    public class Controller {
        /** Delivers a JPEG of the preview size; the stand-in has no sensor, so the picture is blank. */
        public void takePicture(PictureCallback callback) {
            if (!started) {
                throw new IllegalStateException("Camera is not started.");
            }
            Bitmap bitmap = Bitmap.createBitmap(parameters.previewWidth, parameters.previewHeight, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            callback.onPictureTaken(out.toByteArray());
        }
    }

    private final Controller controller = new Controller();
    private CameraLiveViewEventsListener listener;
    private Parameters parameters;
    private boolean started;

    public BaseCamera(Context context) {
        super(context);
    }

    public BaseCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraLiveViewEventsListener(CameraLiveViewEventsListener listener) {
        this.listener = listener;
    }

    public void start(Parameters parameters) {
        this.parameters = parameters;
        started = true;
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    public void stop() {
        if (started) {
            started = false;
            if (listener != null) {
                listener.onStopped(this);
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    /** The picture controller while started, otherwise null. */
    public Controller getController() {
        return started ? controller : null;
    }
}
