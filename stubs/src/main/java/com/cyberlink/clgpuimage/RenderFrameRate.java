// Stand-in for the GPU renderer; plain Java, no native code.
package com.cyberlink.clgpuimage;

public class RenderFrameRate {
}
