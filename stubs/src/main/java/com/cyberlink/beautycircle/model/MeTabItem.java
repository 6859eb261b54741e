// Replaces the BeautyCircle model: the lists a profile page shows.
package com.cyberlink.beautycircle.model;

public final class MeTabItem {
    private MeTabItem() {
    }

    public enum MeListMode {
        Unknown, Post, Like, Following, Follower
    }
}
