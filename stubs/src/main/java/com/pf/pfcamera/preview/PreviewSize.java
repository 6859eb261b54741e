// Stand-in for the camera device; plain Java, no native code.
package com.pf.pfcamera.preview;

public class PreviewSize {
}
