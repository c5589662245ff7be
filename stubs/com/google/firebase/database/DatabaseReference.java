// Stand-in for Firebase Realtime Database (not served here): a location in the in-memory tree and its writes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, String path) {
        super(repo, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(repo, Repo.join(this.path, path));
    }

    public DatabaseReference push() {
        return child(repo.nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> setValue(Object value) {
        return updateChildren(Collections.singletonMap("", value));
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        complete(listener);
    }

    /** Each key is a path below this location; a null value removes it. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(Repo.join(path, entry.getKey()), Repo.normalize(entry.getValue()));
        }
        repo.write(values);
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // The task completes after one main-looper post with no server round trip; the real task
        // waits for the server to accept the write.
        Repo.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        updateChildren(update);
        complete(listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        removeValue();
        complete(listener);
    }

    private void complete(final CompletionListener listener) {
        Repo.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    /** Runs the handler once on the current value (nothing here can interleave) and writes its result. */
    public void runTransaction(final Transaction.Handler handler) {
        final boolean committed;
        final DataSnapshot snapshot;
        synchronized (repo) {
            MutableData data = new MutableData(repo.get(path));
            // The real client may call doTransaction several times, the first on a cached value
            // that can be null; handlers that count on one call see different behaviour there.
            Transaction.Result result = handler.doTransaction(data);
            committed = result.success;
            if (committed) {
                repo.write(Collections.singletonMap(path, result.node));
            }
            snapshot = new DataSnapshot(this, repo.get(path));
        }
        Repo.post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, committed, snapshot);
            }
        });
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).repo == repo
                && ((DatabaseReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
