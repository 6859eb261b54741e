/*
 * Fills a vertical list with diagnostic values about photo output. It shows the output size for
 * each supported photo quality, the largest GPU texture length used by PhotoQuality, the device's
 * maximum texture size, the largest camera resolution from the quick-launch preferences and the
 * current memory criteria name. onCreate sets the layout before populateSizeInfo, which looks up
 * the list view by id.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.setting.PhotoQuality;
import com.cyberlink.clgpuimage.GPUImage;

public class PhotoOutputSizeInfoActivity extends BaseActivity {
    public void populateSizeInfo() {
        final LinearLayout list = (LinearLayout) findViewById(R.id.list_output_size_info);
        for (final PhotoQuality item : PhotoQuality.getSupportedQualities()) {
            // Concatenating with an empty string turns each numeric value into the row's text;
            // quality rows follow the order that getSupportedQualities returns, and the four fixed
            // rows come after them.
            list.addView(new TestSettingActivity.PreferenceItemBuilder(this).title(item.getTitleResId()).value("" + PhotoQuality.getOutputSize(item)).build());
        }
        list.addView(new TestSettingActivity.PreferenceItemBuilder(this).title(R.string.test_setting_max_length_between_GPU_texture).value("" + PhotoQuality.getMaxGpuTextureLength()).build());
        list.addView(new TestSettingActivity.PreferenceItemBuilder(this).title(R.string.test_setting_device_texture_size).value("" + GPUImage.getMaxTextureSize()).build());
        list.addView(new TestSettingActivity.PreferenceItemBuilder(this).title(R.string.test_setting_camera_biggest_resolution).value("" + QuickLaunchPreferenceHelper.getCameraBiggestResolution(0)).build());
        list.addView(new TestSettingActivity.PreferenceItemBuilder(this).title(R.string.test_setting_memory_criteria).value(PhotoQuality.MemoryCriteria.getCurrent().name()).build());

    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before populateSizeInfo; without the content view, findViewById for the list
        // would return null.
        setContentView(R.layout.activity_photo_output_size_info);
        populateSizeInfo();

        setTopBarTitle(R.string.test_setting_title_photo_output_size);
    }

}
