/*
 * Stand-in for Firebase Storage, which no registry here serves. The buckets are folders under the
 * one that the system property firebase.storage.dir names: gs://bucket/a/b.mp3 stands for the file
 * <folder>/bucket/a/b.mp3.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://"))
            throw new IllegalArgumentException("Not a gs:// URL: " + url);
        return new StorageReference(new File(System.getProperty("firebase.storage.dir", "."), url.substring(5)));
    }
}
