package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The week's star looks, opened from a launcher banner: the banner's picture ("ImageURI") and a
 * button ("Button") that tries the looks ("Guid") in the camera. Back returns to the launcher,
 * which closed itself when it opened this page.
 */
public class WeekStarActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final ArrayList<String> lookGuids = intent.getStringArrayListExtra("Guid");

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        String imagePath = intent.getStringExtra("ImageURI");
        if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            ImageView image = new ImageView(this);
            image.setImageURI(Uri.fromFile(new File(imagePath)));
            image.setAdjustViewBounds(true);
            content.addView(image);
        }
        Button tryButton = new Button(this);
        tryButton.setText(intent.getStringExtra("Button"));
        tryButton.setEnabled(lookGuids != null && !lookGuids.isEmpty());
        tryButton.setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), CameraActivity.class)
                    .putExtra("LiveCameraMode", true)
                    .putExtra("extra_look_guid", lookGuids.get(0))
                    .putStringArrayListExtra("Guid", lookGuids));
            finish();
        });
        content.addView(tryButton);
        setContentView(content);
    }

    @Override
    public void handleBackPressed() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }
}
