/*
 * Marks a busy period that ends on close; EMPTY ends nothing, and the holder keeps at most one
 * session and closes it at most once.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.unit;

import com.pf.common.utility.Log;

public interface BusySession extends AutoCloseable {
    BusySession EMPTY = new BusySession() {
        @Override
        public void close() {
        }
    };

    @Override
    void close();

    final class BusySessionHolder implements BusySession {
        private BusySession session;

        public BusySessionHolder() {
        }

        /**
         * Replacing a session that is still open only logs a warning; the old one is dropped
         * without being closed.
         */
        public void setSession(BusySession session) {
            if (this.hasSession()) {
                Log.warn("BusySession#Holder", "[set]", new IllegalStateException("Previous session is not closed."));
            }

            this.session = session;
        }

        public boolean hasSession() {
            return this.session != null;
        }

        /** Same as hasSession. */
        public boolean isActive() {
            return hasSession();
        }

        @Override
        public void close() {
            // Clearing after close makes repeated close calls do nothing.
            if (this.hasSession()) {
                this.session.close();
                this.session = null;
            }

        }
    }
}
