// Stand-in for the native makeup engine; plain Java, no native code.
package com.pf.makeupcam.camera;

public class EyebrowSetting {
}
