/*
 * Answers a sign-in with the player, or with the failure's message as GoogleAuth passes it.
 */
package com.priterex.android.essentialkit.features.socialauth;

import com.google.android.gms.games.m;

public interface IAuthenticationListener {
    void onSuccess(m account);

    void onFailure(String errorMessage);
}
