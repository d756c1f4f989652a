// Stand-in for the Play Games snapshots client: Play Games can't be had here. One in-memory store,
// shared by the whole process like the cloud, keeps each file's contents, played time and commit
// count, and a commit that came in over a newer one, set aside as the file's conflict.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.e;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class u {
    private static final Map<String, Stored> files = new HashMap<>();

    private static class Stored {
        byte[] data = new byte[0];
        long playedTime = -1;
        int commits;
        Stored conflict;

        com.google.android.gms.games.snapshot.a open(String name) {
            return new com.google.android.gms.games.snapshot.a(name, commits, data, playedTime);
        }

        void keep(com.google.android.gms.games.snapshot.a snapshot) {
            data = snapshot.c().d();
            playedTime = snapshot.b().k();
            commits++;
        }
    }

    // opens a file, new and empty when missing and create; a set-aside commit is answered as a conflict
    public Task<a<com.google.android.gms.games.snapshot.a>> a(String name, boolean create, int policy) {
        synchronized (files) {
            Stored file = files.get(name);
            if (file == null && !create)
                return Tasks.forException(new IllegalStateException("No snapshot named " + name));
            if (file == null) {
                file = new Stored();
                files.put(name, file);
            }
            if (file.conflict == null)
                return Tasks.forResult(new a<>(file.open(name), null));
            return Tasks.forResult(new a<>(null, new b(file.conflict.open(name), file.open(name), name)));
        }
    }

    // stores the chosen snapshot as the file's and ends the conflict; the chosen one stays open
    public Task<a<com.google.android.gms.games.snapshot.a>> a(String conflictId, com.google.android.gms.games.snapshot.a chosen) {
        synchronized (files) {
            Stored file = files.get(conflictId);
            if (file == null || file.conflict == null)
                return Tasks.forException(new IllegalStateException("No conflict " + conflictId));
            file.conflict = null;
            file.keep(chosen);
            chosen.revision = file.commits;
            return Tasks.forResult(new a<>(chosen, null));
        }
    }

    // commits the contents with the change's played time and closes the snapshot
    public Task<e> a(com.google.android.gms.games.snapshot.a snapshot, com.google.android.gms.games.snapshot.g change) {
        synchronized (files) {
            if (snapshot.closed)
                return Tasks.forException(new IllegalStateException("The snapshot is closed"));
            snapshot.closed = true;
            snapshot.b().playedTime = change.b();
            Stored file = files.get(snapshot.name);
            if (file.commits != snapshot.revision) {
                file.conflict = new Stored();
                file = file.conflict;
            }
            file.keep(snapshot);
            return Tasks.forResult(snapshot.b());
        }
    }

    // discards the snapshot's changes and closes it
    public Task<Void> a(com.google.android.gms.games.snapshot.a snapshot) {
        snapshot.closed = true;
        return Tasks.forResult(null);
    }

    // the intent of the saved-games screen
    public Task<Intent> a(String title, boolean allowAdd, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SAVED_GAMES").putExtra("title", title));
    }

    // the answer to an open: a snapshot, or a conflict
    public static class a<T> {
        private final T data;
        private final b conflict;

        public a(T data, b conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        // is it a conflict
        public boolean a() {
            return conflict != null;
        }

        // the snapshot
        public T b() {
            return data;
        }

        // the conflict
        public b c() {
            return conflict;
        }
    }

    // a conflict between the stored snapshot and one set aside
    public static class b {
        private final com.google.android.gms.games.snapshot.a conflicting;
        private final com.google.android.gms.games.snapshot.a stored;
        private final String id;

        public b(com.google.android.gms.games.snapshot.a conflicting, com.google.android.gms.games.snapshot.a stored, String id) {
            this.conflicting = conflicting;
            this.stored = stored;
            this.id = id;
        }

        // the snapshot set aside
        public com.google.android.gms.games.snapshot.a a() {
            return conflicting;
        }

        // the stored snapshot
        public com.google.android.gms.games.snapshot.a b() {
            return stored;
        }

        // the conflict's id
        public String c() {
            return id;
        }
    }
}
