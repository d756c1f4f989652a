package com.priterex.android.essentialkit.features.socialauth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.a;
import com.google.android.gms.games.m;

/**
 * Signs the player in to Play Games. It keeps no account of its own: the player is always read
 * from the last sign-in, so one that signed in before this object existed counts too.
 */
public class GoogleAuth {
    private static GoogleAuth instance;
    private final Context context;

    private GoogleAuth(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAuth getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAuth(context.getApplicationContext());
        return instance;
    }

    public boolean hasLastSignedInAccount() {
        return a.a(context) != null;
    }

    /**
     * Silent, it only succeeds for a player already signed in; otherwise it shows the sign-in.
     */
    public void Authenticate(IAuthenticationListener listener, boolean silent) {
        a.a(context, silent).addOnCompleteListener(task -> {
            if (task.isSuccessful())
                listener.onSuccess(task.getResult());
            else
                listener.onFailure(task.getException().getMessage());
        });
    }

    public String getPlayerId() {
        m account = a.a(context);
        return account == null ? null : account.a();
    }
}
