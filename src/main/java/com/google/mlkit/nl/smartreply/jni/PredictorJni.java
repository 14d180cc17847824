/*
 * Bridges Java to the predictor_jni native library. init loads the library once per process,
 * passes the sensitive-content filter asset to native code, then creates the reply model from the
 * mapped buffer and returns its handle, or 0 on failure. predict first asks the filter whether any
 * message text is sensitive and runs the reply model only otherwise, while destroy releases both
 * native models. The filter handle is kept in kSensitiveFilterModelPtr, which is marked as used by
 * native code; the reply model handle is returned to and kept by the caller.
 */
package com.google.mlkit.nl.smartreply.jni;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.Keep;

import com.google.android.apps.common.proguard.UsedByNative;
import com.google.android.gms.common.logging.Logger;
import com.google.android.gms.internal.mlkit_naturallanguage.zzm;
import com.google.mlkit.nl.smartreply.api.ReplyContextElementNative;
import com.google.mlkit.nl.smartreply.api.SmartReplyNative;
import com.google.mlkit.nl.smartreply.api.SmartReplyResultNative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;

class PredictorJni {

  @Keep
  @UsedByNative("sensitive_classifier_jni.cc")
  private static final String SENSITIVE_FILTER_MODEL_ASSET_FILE_NAME =
      "sensitive_model_020817.pb";

  /**
   * Static, so library loading in loadNativeLibrary is serialized across all instances.
   */
  private static final Object lock = new Object();

  private final Logger logger = new Logger("PredictOnDevice", "PredictorJni");

  private final AssetManager assets;

  /** Pointer to the native sensitive filter model */
  @Keep
  @UsedByNative("sensitive_classifier_jni.cc")
  private long kSensitiveFilterModelPtr = 0;

  /**
   * Volatile, so the unlocked fast-path read in loadNativeLibrary sees a load finished on another
   * thread.
   */
  private static volatile boolean libraryLoaded;

  @Keep
  public native int setBlacklists(
      long modelPtr, String inputRegexStr, String contextRegexStr, String outputRegexStr);

  public PredictorJni(Context context) {
    assets = context.getAssets();
  }

  final long init(MappedByteBuffer buffer) {
    logger.v("init.start()");
    if (!loadNativeLibrary()) {
      return 0;
    }
    // The asset is copied into memory in 4 KB reads; for example, a 10,000-byte file takes reads
    // of 4096, 4096 and 1808 bytes before read returns -1.
    try (InputStream sensitiveFilterModelStream = assets.open(
        SENSITIVE_FILTER_MODEL_ASSET_FILE_NAME)) {
      ByteArrayOutputStream modelOutputStream = new ByteArrayOutputStream();
      zzm.zza(sensitiveFilterModelStream);
      zzm.zza(modelOutputStream);
      byte[] modelBuffer = new byte[4096];  // 4KB
      int readSize;
      while ((readSize = sensitiveFilterModelStream.read(modelBuffer)) != -1) {
        modelOutputStream.write(modelBuffer, 0, readSize);
      }
      kSensitiveFilterModelPtr = loadSensitiveFilterModel(modelOutputStream.toByteArray());
    } catch (IOException io) {
      logger.e("Couldn't load model", io);
      // Returning 0 here skips initFromAssetJNI, so the caller sees the whole init as failed.
      return 0;
    }
    long modelPtr = initFromAssetJNI(buffer);
    logger.v("init.end()");
    return modelPtr;
  }

  final SmartReplyResultNative predict(
      long modelPtr, List<ReplyContextElementNative> messagesFromLatestToOldest, int numReplies) {
    logger.v("hobbes_predict.start()");
    // Texts keep the latest-to-oldest order of the messages.
    ArrayList<String> texts = new ArrayList<String>();
    for (ReplyContextElementNative message : messagesFromLatestToOldest) {
      texts.add(message.getText());
    }
    if (isSensitive(texts)) {
      // A sensitive conversation returns a result built from 1 and null without reaching the reply
      // model.
      return new SmartReplyResultNative(1, null);
    }
    SmartReplyResultNative result =
        predictHobbesJNI(modelPtr, messagesFromLatestToOldest, numReplies);
    logger.v("hobbes_predict.end()");
    return result;
  }

  final void destroy(long modelPtr) {
    logger.v("destroy.start()");
    // The reply model is freed first, then the filter, whose handle is zeroed afterwards.
    deinitJNI(modelPtr);
    internalCloseSensitiveFilter();
    kSensitiveFilterModelPtr = 0;
    logger.v("destroy.end()");
  }

  private final boolean loadNativeLibrary() {
    if (libraryLoaded) {
      return true;
    }
    synchronized (lock) {
      // The second check under the lock stops two threads that both passed the first check from
      // loading the library twice; after an UnsatisfiedLinkError the flag stays false, so a later
      // call tries again.
      if (libraryLoaded) {
        return true;
      }
      try {
        System.loadLibrary("predictor_jni");
        libraryLoaded = true;
      } catch (UnsatisfiedLinkError error) {
        logger.e("System.loadLibrary failed", error);
      }
      return libraryLoaded;
    }
  }

  @Keep
  private native long initFromAssetJNI(MappedByteBuffer buffer);

  @Keep
  private native void deinitJNI(long modelPtr);

  @Keep
  private native SmartReplyNative[] predictExpanderJNI(
      long modelPtr, String message);

  @Keep
  private native SmartReplyResultNative predictHobbesJNI(
      long modelPtr, List<ReplyContextElementNative> messagesFromLatestToOldest, int numReplies);

  @Keep
  @UsedByNative("sensitive_classifier_jni.cc")
  private native long loadSensitiveFilterModel(byte[] modelBuffer);

  @Keep
  @UsedByNative("sensitive_classifier_jni.cc")
  private native boolean isSensitive(ArrayList<String> messages);

  @Keep
  @UsedByNative("sensitive_classifier_jni.cc")
  private native void internalCloseSensitiveFilter();
}
