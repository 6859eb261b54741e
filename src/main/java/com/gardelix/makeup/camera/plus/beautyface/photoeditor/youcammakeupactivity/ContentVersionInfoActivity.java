/*
 * Shows a static screen of content-format versions as title and value rows, built with
 * TestSettingActivity's PreferenceItemBuilder. onCreate sets the layout before adding rows,
 * because addVersionRows looks up its container in that layout, and sets the top bar title
 * afterwards.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.template.TemplateUtils;

public class ContentVersionInfoActivity extends BaseActivity {

    public void addVersionRows() {
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.list_content_version_info);
        // Only the makeup template version comes from code, from TemplateUtils turned into text.
        // The other three rows are fixed literals.
        rootLayout.addView((new TestSettingActivity.PreferenceItemBuilder(this)).title(R.string.test_setting_makeup_version).value(""+ TemplateUtils.TEMPLATE_VERSION).build());
        rootLayout.addView((new TestSettingActivity.PreferenceItemBuilder(this)).title(R.string.test_setting_sku_format_version).value("4.0").build());
        rootLayout.addView((new TestSettingActivity.PreferenceItemBuilder(this)).title(R.string.test_setting_makeup_collection_version).value("4.0").build());
        rootLayout.addView((new TestSettingActivity.PreferenceItemBuilder(this)).title(R.string.test_setting_sku_set_version).value("2.0").build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_version_info);
        addVersionRows();
        setTopBarTitle(R.string.test_setting_content_version_info);
    }
}
