// Stand-in for the native acne detection engine; plain Java value types.
package com.pf.makeupcam.camera.acne;

/** Counts of what acne detection found and the overall grade (0 = clear). */
public class AcneResult {
    private final int pimpleCount;
    private final int blackheadCount;
    private final int pigmentedMarkCount;
    private final int geaGrade;

    public AcneResult(int geaGrade, int blackheadCount, int pimpleCount, int pigmentedMarkCount) {
        this.pimpleCount = pimpleCount;
        this.blackheadCount = blackheadCount;
        this.pigmentedMarkCount = pigmentedMarkCount;
        this.geaGrade = geaGrade;
    }

    public int getPimpleCount() {
        return pimpleCount;
    }

    public int getBlackheadCount() {
        return blackheadCount;
    }

    public int getPigmentedMarkCount() {
        return pigmentedMarkCount;
    }

    public int getGeaGrade() {
        return geaGrade;
    }
}
