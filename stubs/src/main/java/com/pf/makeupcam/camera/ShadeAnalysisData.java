// Stand-in for the native skin-care and shade-finder engine; plain Java value types.
package com.pf.makeupcam.camera;

public class ShadeAnalysisData {
    private final ShadeReport report;
    private final ShadeFinderQualityCheck qualityCheck;

    public ShadeAnalysisData(ShadeReport report, ShadeFinderQualityCheck qualityCheck) {
        this.report = report;
        this.qualityCheck = qualityCheck;
    }

    public ShadeReport getReport() {
        return report;
    }

    public ShadeFinderQualityCheck getQualityCheck() {
        return qualityCheck;
    }
}
