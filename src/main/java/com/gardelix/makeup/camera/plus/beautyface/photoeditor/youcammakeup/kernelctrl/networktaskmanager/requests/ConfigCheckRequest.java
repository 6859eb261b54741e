/*
 * Checks the server's launch configuration against the copy stored in preferences, and starts a
 * collage template download. checkAndUpdateLaunchConfig runs the launch config request on the io
 * scheduler through the shared network task manager. It emits true only when the server version
 * differs from the stored one, after clearing quick-launch settings and saving the new version and
 * content. Otherwise it emits false and changes nothing. fetchCollageTemplates asks
 * CollageTemplateRequest for templates of the default style and passes the stored collage content
 * version.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.response.LaunchConfigResponse;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit.sku.SkuStyle;

import java.io.File;
import java.util.List;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

public class ConfigCheckRequest {

    public static Single<Boolean> checkAndUpdateLaunchConfig() {
        return RequestBuilderHelper.loadLaunchConfig()
                .toSingle(NetworkTaskManagerProvider.getInstance(), Schedulers.io())
                .map(new Function<LaunchConfigResponse, Boolean>() {
                    @Override
                    public Boolean apply(LaunchConfigResponse launchConfigResponse) throws Exception {
                        // Equality is the only test, so any difference triggers the update,
                        // whether the server version is newer or older.
                        if (!PreferenceHelper.getLaunchConfigVersion().equals(launchConfigResponse.getVersion())) {
                            QuickLaunchPreferenceHelper.clear();
                            PreferenceHelper.setLaunchConfigVersion(launchConfigResponse.getVersion());
                            PreferenceHelper.setLaunchConfigContent(launchConfigResponse.getContent());
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * The default style id, two empty strings and null fill the other arguments, so only the
     * stored collage content version changes from one call to the next.
     */
    public static Single<List<File>> fetchCollageTemplates() {
        return CollageTemplateRequest.downloadTemplates(
                SkuStyle.DEFAULT.getId(),
                "",
                "",
                null,
                PreferenceHelper.getCollageContentVersion());
    }

}
