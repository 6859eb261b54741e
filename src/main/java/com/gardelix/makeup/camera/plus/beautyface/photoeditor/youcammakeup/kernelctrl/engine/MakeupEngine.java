// Stand-in: the handle of the native makeup engine that the live camera kernel renders with. The
// native engine is not rebuilt; this keeps which camera kernel holds it.
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.engine;

/**
 * The one makeup engine of the app; a camera kernel takes it while it renders and gives it back
 * when it stops.
 */
public final class MakeupEngine {
    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static final MakeupEngine INSTANCE = new MakeupEngine();

    /**
     * Null while the engine is free. It is compared by identity, so release must get the same
     * object that acquire got.
     */
    private Object owner;

    private MakeupEngine() {
    }

    public static MakeupEngine getInstance() {
        return INSTANCE;
    }

    /** Takes the engine for the owner; false while another owner holds it. */
    public synchronized boolean acquire(Object owner) {
        // Acquiring again with the current owner succeeds and changes nothing.
        if (this.owner != null && this.owner != owner) {
            return false;
        }
        this.owner = owner;
        return true;
    }

    public synchronized void release(Object owner) {
        // A release by an object that does not hold the engine is ignored, so one kernel cannot
        // free another's hold.
        if (this.owner == owner) {
            this.owner = null;
        }
    }

    public synchronized boolean isInUse() {
        return owner != null;
    }
}
