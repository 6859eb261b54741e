// Stand-in for the native skin-care and shade-finder engine; plain Java value types.
package com.pf.makeupcam.camera;

/** A check result together with whether the frame it came from may be used. */
public class ShadeFinderQualityCheck {
    private final SkinCare.SkinCareCheckResult result;
    private final boolean usable;

    public ShadeFinderQualityCheck(SkinCare.SkinCareCheckResult result, boolean usable) {
        this.result = result;
        this.usable = usable;
    }

    public SkinCare.SkinCareCheckResult getResult() {
        return result;
    }

    public boolean isUsable() {
        return usable;
    }

    public boolean isPassed() {
        return usable && result != null && result.isPassed();
    }
}
