// Replaces the BeautyCircle purchase helper: the hook the app uses to tell it whether purchases are blocked.
package com.cyberlink.beautycircle.utility;

public final class IapUtils {
    private IapUtils() {
    }

    public interface PurchaseCheck {
        boolean isBlocked();
    }
}
