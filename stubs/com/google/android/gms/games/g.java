// Stand-in for the Play Games entry point: Play Games can't be had here.
package com.google.android.gms.games;

import android.content.Context;

public class g {
    // the snapshots client of a signed-in player
    public static u d(Context context, m account) {
        return new u();
    }
}
