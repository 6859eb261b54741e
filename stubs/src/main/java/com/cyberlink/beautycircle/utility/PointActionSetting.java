// Replaces the BeautyCircle reward-point actions.
package com.cyberlink.beautycircle.utility;

public enum PointActionSetting {
    SharePhoto
}
