// Stand-in for a Play Games snapshot's contents: Play Games can't be had here.
package com.google.android.gms.games.snapshot;

public class b {
    private byte[] data;

    b(byte[] data) {
        this.data = data;
    }

    // reads the bytes
    public byte[] d() {
        return data;
    }

    // writes the bytes
    public void a(byte[] data) {
        this.data = data;
    }
}
