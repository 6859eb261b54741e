// Stand-in for the ExoPlayer live video player; plain Java, no native code.
package com.pf.exoplayer2.ui;

public class LivePlayer {
}
