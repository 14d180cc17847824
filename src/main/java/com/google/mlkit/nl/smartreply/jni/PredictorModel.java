/*
 * Base for native-backed predictors: it holds the native model handle, where 0 means not loaded,
 * and the mapped model buffer, both package-visible for a subclass to set, and it maps model files
 * from the app's assets. HobbesPredictorModel overrides load, unload and suggest and checks loaded
 * state through isLoaded.
 */
package com.google.mlkit.nl.smartreply.jni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.google.android.gms.common.logging.Logger;
import com.google.mlkit.nl.smartreply.api.ReplyContextElementNative;
import com.google.mlkit.nl.smartreply.api.SmartReplyOptions;
import com.google.mlkit.nl.smartreply.api.SmartReplyResultNative;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

public class PredictorModel {

  final Logger logger = new Logger("PredictOnDevice", "PredictorModel");

  long modelPtr = 0;
  MappedByteBuffer buffer;
  private final Context context;

  PredictorModel(Context context) {
    this.context = context;
  }

  public boolean load() {
    throw new NullPointerException();
  }

  public void unload() {
    logger.v("unload");
  }

  /**
   * Maps only the asset's region of the underlying file, from its start offset for its declared
   * length, read-only. Nested finally blocks close the descriptor even if closing the stream
   * throws, and the mapping stays valid after its channel is closed.
   */
  final MappedByteBuffer loadModelFile(String modelFile) throws IOException {
    AssetFileDescriptor fileDescriptor = context.getAssets().openFd(modelFile);
    FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
    try {
      FileChannel fileChannel = inputStream.getChannel();
      long startOffset = fileDescriptor.getStartOffset();
      long declaredLength = fileDescriptor.getDeclaredLength();
      return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
    } finally {
      try {
        inputStream.close();
      } finally {
        fileDescriptor.close();
      }
    }
  }

  public SmartReplyResultNative suggest(
      List<ReplyContextElementNative> messagesFromLatestToOldest, SmartReplyOptions options) {
    throw new NullPointerException();
  }

  /**
   * Synchronized so reads of modelPtr see writes made under the subclass's synchronized load and
   * unload.
   */
  final synchronized boolean isLoaded() {
    return modelPtr != 0;
  }
}
