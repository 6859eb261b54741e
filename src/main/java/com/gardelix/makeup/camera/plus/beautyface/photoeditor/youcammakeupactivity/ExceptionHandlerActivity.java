/*
 * Lets a subclass register a runnable that runs once if the thread that registered it dies from an
 * uncaught exception, and then hands that exception on to the thread's earlier handler.
 * setTerminationRunnable disarms any previous handler and installs a new wrapper on the current
 * thread. finish, onDestroy and onPause while finishing each disarm the handler, so the runnable
 * fires only while the activity is still live. Disarming swaps the runnable for a no-op and leaves
 * the wrapper installed, so exceptions still reach the earlier handler.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import com.google.common.util.concurrent.Runnables;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.BaseFragmentActivity;
import com.pf.common.utility.Log;

public abstract class ExceptionHandlerActivity extends BaseFragmentActivity
{
    /**
     * Latest handler; null until setTerminationRunnable is first called.
     */
    private TerminationHandler terminationHandler;
    
    protected final void clearTerminationHandler() {
        if (this.terminationHandler != null) {
            this.terminationHandler.disarm();
        }
    }
    
    @Override
    protected void onDestroy() {
        this.clearTerminationHandler();
        super.onDestroy();
    }
    
    @Override
    public void finish() {
        this.clearTerminationHandler();
        super.finish();
    }
    
    @Override
    protected void onPause() {
        // A plain pause keeps the runnable armed; it is disarmed only when the activity is really
        // going away.
        if (this.isFinishing()) {
            this.clearTerminationHandler();
        }
        super.onPause();
    }
    
    protected final void setTerminationRunnable(final Runnable runnable) {
        // Each call chains a wrapper: the new one captures the old one as its previous handler. On
        // a crash the newest runs its runnable, then the disarmed older one runs a no-op, then the
        // original handler runs.
        this.clearTerminationHandler();
        this.terminationHandler = new TerminationHandler(runnable);
    }
    
    public static class TerminationHandler
    {
        private Runnable onTerminate;
        
        public TerminationHandler(final Runnable runnable) {
            this.onTerminate = Runnables.doNothing();
            if (runnable == null) {
                this.onTerminate = Runnables.doNothing();
            }
            else {
                this.onTerminate = runnable;
            }
            // The handler is bound to whichever thread constructs it, and that thread's existing
            // handler is captured to run afterwards.
            final Thread currentThread = Thread.currentThread();
            final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = currentThread.getUncaughtExceptionHandler();
            currentThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread thread, final Throwable t) {
                    Log.error("UnexpectedTerminationHelper", "thread=" + thread, t);
                    // Read the runnable before disarming so it runs at most once, even if this
                    // handler is entered again.
                    final Runnable pending = TerminationHandler.this.onTerminate;
                    TerminationHandler.this.disarm();
                    try {
                        pending.run();
                    }
                    catch (Exception ex) {
                        // ignored so the previous handler still receives the original exception
                    }
                    // Forwarding keeps the default crash handling after the runnable has run.
                    if (uncaughtExceptionHandler != null) {
                        uncaughtExceptionHandler.uncaughtException(thread, t);
                    }
                }
            });
        }
        
        public void disarm() {
            this.onTerminate = Runnables.doNothing();
        }
    }
}
