// Stand-in for a Play Games snapshot's metadata: Play Games can't be had here.
package com.google.android.gms.games.snapshot;

public class e {
    /** Milliseconds, -1 when unknown. */
    public long playedTime;

    e(long playedTime) {
        this.playedTime = playedTime;
    }

    // the played time in milliseconds
    public long k() {
        return playedTime;
    }
}
