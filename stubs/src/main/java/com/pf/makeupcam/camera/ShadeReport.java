// Stand-in for the native skin-care and shade-finder engine; plain Java value types.
package com.pf.makeupcam.camera;

import com.pf.makeupcam.camera.LiveMakeupCtrl.PreviewFrame;

/** The skin shade the shade finder measured and the closest named shades. */
public class ShadeReport {
    public interface ReportCallback {
        void onReport(ShadeReport report, SkinCare.SkinCareCheckResult shadeFinderResult, PreviewFrame frame);
    }

    public int skin_color;
    public int pantone_color;
    public String imatch_color_name_1st = "";
    public String imatch_color_name_2nd = "";

    public ShadeReport() {
    }

    public ShadeReport(ShadeReport other) {
        skin_color = other.skin_color;
        pantone_color = other.pantone_color;
        imatch_color_name_1st = other.imatch_color_name_1st;
        imatch_color_name_2nd = other.imatch_color_name_2nd;
    }
}
