// Stand-in for ExoPlayer's SeekParameters (kept out of the build: only this constant is used).
package com.google.android.exoplayer2;

public final class SeekParameters {
    public static final SeekParameters EXACT = new SeekParameters();
    public static final SeekParameters NEXT_SYNC = new SeekParameters();
}
