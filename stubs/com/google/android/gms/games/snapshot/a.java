// Stand-in for an open Play Games snapshot: Play Games can't be had here.
package com.google.android.gms.games.snapshot;

public class a {
    public final String name;
    /** The file's commit count when this was opened; a commit over a newer one is set aside. */
    public int revision;
    public boolean closed;
    private final e metadata;
    private final b contents;

    public a(String name, int revision, byte[] data, long playedTime) {
        this.name = name;
        this.revision = revision;
        this.metadata = new e(playedTime);
        this.contents = new b(data);
    }

    // the metadata
    public e b() {
        return metadata;
    }

    // the contents
    public b c() {
        return contents;
    }
}
