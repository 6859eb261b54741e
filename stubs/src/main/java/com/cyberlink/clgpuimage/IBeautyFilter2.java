// Stand-in for the GPU renderer's beauty filter effect kinds.
package com.cyberlink.clgpuimage;

public interface IBeautyFilter2 {
    enum EffectMode {
        NONE, LIVE, PHOTO
    }
}
