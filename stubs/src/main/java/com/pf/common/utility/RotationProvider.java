// Replaces the maker's common library (com.pf.common.utility.RotationProvider).
package com.pf.common.utility;

/** Tells the current display rotation in degrees. */
public interface RotationProvider {
    float rotationDegrees();
}
