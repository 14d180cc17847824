// Stand-in for Cloud Storage's StorageReference (firebase-storage, not served): uploads write the
// object's file under the app's files dir, and the download URL is that file's file:// URL.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {

  private final File file;

  StorageReference(File file) {
    this.file = file;
  }

  /** Stores the bytes under this reference, replacing an earlier upload to the same path. */
  public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
    try {
      File parent = file.getParentFile();
      if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
        throw new IOException("Cannot create " + parent);
      }
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(bytes);
      }
      return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(this, metadata, bytes.length)));
    } catch (IOException e) {
      return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
    }
  }

  /** The file:// URL of the stored object; fails when nothing was uploaded here. */
  public Task<Uri> getDownloadUrl() {
    if (!file.isFile()) {
      return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + file));
    }
    return Tasks.forResult(Uri.fromFile(file));
  }
}
