// Stand-in for a Play Games player, the account that signs in: Play Games can't be had here.
package com.google.android.gms.games;

public class m {
    private final String id;

    public m(String id) {
        this.id = id;
    }

    // the player's id
    public String a() {
        return id;
    }
}
