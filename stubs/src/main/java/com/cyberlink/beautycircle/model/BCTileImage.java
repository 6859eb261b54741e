// Replaces the BeautyCircle launcher tile: the post last shared into BeautyCircle.
package com.cyberlink.beautycircle.model;

public final class BCTileImage {
    private static volatile Post sharedPost;

    private BCTileImage() {
    }

    public static void setSharedPost(Post post) {
        sharedPost = post;
    }

    public static Post getSharedPost() {
        return sharedPost;
    }
}
