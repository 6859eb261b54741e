// Stand-in for the native face engine; plain Java, no native code.
package com.pf.ymk.engine;

/** Told by the engine when an asset or buffer has been handled. */
public interface EngineCallback {
    void onResult(boolean success);
}
