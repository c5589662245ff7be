// Stand-in for Firebase Storage (not served here): one object path; transfers go through FirebaseStorage.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** pathString may hold several segments; empty segments are dropped as in a real path. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putBytes(final byte[] bytes) {
        final UploadTask task = new UploadTask();
        // The transfer runs as one runnable posted to the main looper rather than over the
        // network, so it reports no progress events.
        storage.post(new Runnable() {
            @Override
            public void run() {
                storage.write(path, bytes.clone());
                task.source.setResult(new UploadTask.TaskSnapshot());
            }
        });
        return task;
    }

    public FileDownloadTask getFile(final File destinationFile) {
        final FileDownloadTask task = new FileDownloadTask();
        storage.post(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = storage.read(path);
                if (bytes == null) {
                    task.source.setException(notFound());
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(destinationFile)) {
                    out.write(bytes);
                } catch (IOException e) {
                    task.source.setException(e);
                    return;
                }
                task.source.setResult(new FileDownloadTask.TaskSnapshot());
            }
        });
        return task;
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        storage.post(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = storage.read(path);
                if (bytes == null) {
                    source.setException(notFound());
                } else if (bytes.length > maxDownloadSizeBytes) {
                    source.setException(new StorageException("The maximum allowed buffer size was exceeded."));
                } else {
                    source.setResult(bytes.clone());
                }
            }
        });
        return source.getTask();
    }

    private StorageException notFound() {
        // These exceptions carry only a message, with no error code such as the SDK's
        // object-not-found code.
        return new StorageException("Object does not exist at location: " + getPath());
    }
}
