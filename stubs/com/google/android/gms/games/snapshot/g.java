// Stand-in for a Play Games snapshot metadata change: Play Games can't be had here.
package com.google.android.gms.games.snapshot;

public class g {
    private final long playedTime;

    private g(long playedTime) {
        this.playedTime = playedTime;
    }

    // the played time to commit, in milliseconds
    public long b() {
        return playedTime;
    }

    // builds a change
    public static class a {
        private long playedTime = -1;

        // sets the played time in milliseconds
        public a a(long playedTime) {
            this.playedTime = playedTime;
            return this;
        }

        // the change
        public g a() {
            return new g(playedTime);
        }
    }
}
