// Stand-in for Play Games sign-in: the device's one account and the player last signed in with it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.games.m;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class a {
    private static String deviceAccount;
    private static m lastSignedIn;

    /**
     * Sets the device's account, or none with null, and signs the last player out, as a person
     * switching accounts would.
     */
    public static synchronized void setDeviceAccount(String playerId) {
        deviceAccount = playerId;
        lastSignedIn = null;
    }

    // the last signed-in player, or null
    public static synchronized m a(Context context) {
        return lastSignedIn;
    }

    // signs in: silent, only a player already signed in; otherwise the device's account
    public static synchronized Task<m> a(Context context, boolean silent) {
        if (lastSignedIn == null && !silent && deviceAccount != null)
            lastSignedIn = new m(deviceAccount);
        if (lastSignedIn != null)
            return Tasks.forResult(lastSignedIn);
        return Tasks.forException(new IllegalStateException(silent ? "No player is signed in" : "No account on this device"));
    }
}
