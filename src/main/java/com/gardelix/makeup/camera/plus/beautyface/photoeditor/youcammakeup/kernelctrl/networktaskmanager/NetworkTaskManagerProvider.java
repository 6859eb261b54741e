/*
 * Hands out one shared NetworkTaskManager built with a YMKInitDomainHandler; the nested holder
 * class, and so the manager, is only initialized on the first getInstance call.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;

public final class NetworkTaskManagerProvider {
    public static NetworkTaskManager getInstance() {
        return NetworkTaskManagerHolder.instance;
    }

    private static final class NetworkTaskManagerHolder {
        static final NetworkTaskManager instance = new NetworkTaskManager(new YMKInitDomainHandler());
    }
}
