/*
 * Declares four buffer operations (load, upload, release, close), each keyed by an int handle and
 * each returning a success flag. Delegate forwards every call unchanged to a VenusEngine and
 * returns the engine's result. BaseCallback holds that engine reference. Its public static wrap
 * factory is how code outside this package gets a Delegate, because the constructors of both
 * nested classes are package-private.
 */
package com.pf.ymk.bridge;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.core.VenusEngine;
import com.pf.ymk.engine.EngineCallback;

import java.nio.ByteBuffer;

public interface NativeCallback
{
    boolean loadAsset(int bufferHandle, String path, boolean isAssets, EngineCallback onLoaded, EngineCallback onDetected);
    boolean uploadBuffer(int bufferHandle, ByteBuffer buffer, int dataSize, int layout, EngineCallback onLoaded);
    boolean release(int bufferHandle);
    boolean close(int bufferHandle);

    abstract class BaseCallback implements NativeCallback
    {
        /**
         * Set once by the constructor and read by every forwarding method in Delegate.
         */
        final VenusEngine target;

        BaseCallback(VenusEngine target)
        {
            this.target = target;
        }

        /**
         * Callers see only the NativeCallback interface, so the concrete Delegate stays hidden
         * behind it.
         */
        public static NativeCallback wrap(VenusEngine target)
        {
            return new NativeCallback.Delegate(target);
        }
    }

    final class Delegate extends BaseCallback
    {
        Delegate(VenusEngine target)
        {
            super(target);
        }

        @Override
        public boolean loadAsset(int bufferHandle, String path, boolean isAssets, EngineCallback onLoaded, EngineCallback onDetected)
        {
            return this.target.loadAsset(bufferHandle, path, isAssets, onLoaded, onDetected);
        }

        @Override
        public boolean uploadBuffer(int bufferHandle, ByteBuffer buffer, int dataSize, int layout, EngineCallback onLoaded)
        {
            return this.target.uploadBuffer(bufferHandle, buffer, dataSize, layout, onLoaded);
        }

        @Override
        public boolean release(int bufferHandle)
        {
            return this.target.release(bufferHandle);
        }

        @Override
        public boolean close(int bufferHandle)
        {
            return this.target.close(bufferHandle);
        }
    }

}
