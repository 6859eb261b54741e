/*
 * The dialog pulls the detected faces from the StatusManager singleton when it is created, not
 * from its caller. It draws a frame and a 1-based number for each face onto its own mutable copy
 * of the photo, then adds one button per face. A tap closes the dialog and passes the 0-based
 * index to the listener. setImage and setListener must come before show, because onCreate reads
 * both.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.status.StatusManager;
import com.pf.ymk.engine.DetectedFace;

import java.util.List;

/**
 * Shows the photo with a numbered frame round every detected face and a button per face; the
 * face picked goes to the listener. The photo is copied, so the caller may release its buffer.
 */
public class FaceSwitcherDialog extends Dialog {

    public interface Listener {
        void onFaceSelected(int faceIndex);
    }

    private Bitmap image;
    private Listener listener;

    public FaceSwitcherDialog(Activity activity) {
        super(activity);
        // Window features must be requested before any content is set, so the request is made
        // here, ahead of onCreate's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setImage(Bitmap source) {
        // Drawing through a Canvas needs a mutable bitmap, hence the mutable ARGB_8888 copy. The
        // source must not be null.
        image = source.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same list drives both the frames and the buttons, so button i and label i+1 always
        // refer to the same face.
        List<DetectedFace> faces = StatusManager.getInstance().getDetectedFaces();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // Without an image there are no frames and no picture, only the row of buttons.
        if (image != null) {
            markFaces(faces);
            ImageView view = new ImageView(getContext());
            view.setAdjustViewBounds(true);
            view.setImageBitmap(image);
            // A height of 0 with weight 1 gives the image whatever height is left after the button
            // row has taken its own.
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // A button is added even for a face whose rect is null, so the button count equals the
        // face count.
        for (int i = 0; i < faces.size(); i++) {
            final int faceIndex = i;
            Button button = new Button(getContext());
            button.setText(String.valueOf(i + 1));
            button.setOnClickListener(v -> select(faceIndex));
            buttons.addView(button);
        }
        root.addView(buttons);
        setContentView(root);
    }

    private void markFaces(List<DetectedFace> faces) {
        Canvas canvas = new Canvas(image);
        Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        frame.setStyle(Paint.Style.STROKE);
        frame.setColor(Color.WHITE);
        // The frame width scales with the photo and has a floor: a 1000 px wide image gets
        // 1000/200 = 5, while a 300 px image gets max(2, 1.5) = 2.
        frame.setStrokeWidth(Math.max(2f, image.getWidth() / 200f));
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(Color.WHITE);
        // The text size follows the same pattern: 1000/20 = 50 for a 1000 px image, and max(24,
        // 15) = 24 for a 300 px image.
        label.setTextSize(Math.max(24f, image.getWidth() / 20f));
        for (int i = 0; i < faces.size(); i++) {
            FaceRect rect = faces.get(i).getFaceRect();
            // A face without a rect gets no frame or number, but the loop index still advances, so
            // later numbers stay aligned with their buttons.
            if (rect == null) {
                continue;
            }
            // The rect values are drawn straight onto the bitmap, so the frames only line up if
            // they are in that bitmap's pixel coordinates.
            canvas.drawRect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom(), frame);
            // Putting the baseline at top minus descent makes even the lowest part of the text end
            // above the frame's top edge.
            canvas.drawText(String.valueOf(i + 1), rect.getLeft(), rect.getTop() - label.descent(), label);
        }
    }

    private void select(int faceIndex) {
        // The dialog closes before the listener runs. With no listener set, a tap only closes it.
        dismiss();
        if (listener != null) {
            listener.onFaceSelected(faceIndex);
        }
    }
}
