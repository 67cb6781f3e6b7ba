/*
 * Stand-in for a Firebase Storage reference (see FirebaseStorage): one file in the local bucket
 * folder, whose download URL is its file Uri.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public Task<Uri> getDownloadUrl() {
        if (file.isFile())
            return Tasks.forResult(Uri.fromFile(file));
        return Tasks.forException(new FileNotFoundException("Object does not exist: " + file));
    }
}
