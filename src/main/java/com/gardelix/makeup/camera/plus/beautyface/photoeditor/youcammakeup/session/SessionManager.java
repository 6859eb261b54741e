/*
 * Provides session calls that do nothing: getInstance builds a new instance on each call,
 * createSession ignores its arguments and returns an empty Session, and the other methods have
 * empty bodies.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.session;

import android.net.Uri;

public final class SessionManager {

    public static SessionManager getInstance() {
        return new SessionManager();
    }

    private SessionManager() {
    }

    public static final class Session {
    }

    public Session createSession(Uri uri, String uuid, String toolName) {
        return new Session();
    }

    public void startSession(Session session) {
    }

    public void clear() {
    }

    public void finishSession(Session session) {
    }

    public void release() {
    }
}
