// Replaces the maker's common library (com.pf.common.push.PushProvider): which push service delivered a message.
package com.pf.common.push;

public enum PushProvider {
    FCM,
    JPUSH
}
