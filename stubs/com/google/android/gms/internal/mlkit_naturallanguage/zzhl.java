// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the saved remote config: the last fetched response, kept in a file in
// the app's files directory.
package com.google.android.gms.internal.mlkit_naturallanguage;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

final class zzhl {

  private final File zza;

  zzhl(Context context) {
    zza = new File(context.getFilesDir(), "mlkit_smart_reply_remote_config.json");
  }

  /** The saved response, or null when there is none or it cannot be read. */
  @Nullable
  final zzgy zza(zzgs trace) {
    if (!zza.exists()) {
      return null;
    }
    try {
      JSONObject saved =
          new JSONObject(new String(Files.readAllBytes(zza.toPath()), StandardCharsets.UTF_8));
      return new zzgy(saved.getJSONObject("config"), new Date(saved.getLong("fetchTime")));
    } catch (IOException | JSONException e) {
      Log.e("MLKit RemoteConfigRestC", "Couldn't read the saved remote config", e);
      return null;
    }
  }

  /** Saves the response. */
  final void zza(zzgy response, zzgs trace) throws zzhj {
    try (OutputStream out = new FileOutputStream(zza)) {
      JSONObject saved = new JSONObject()
          .put("config", response.zza())
          .put("fetchTime", response.zzb().getTime());
      out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException | JSONException e) {
      throw new zzhj("Couldn't save the remote config", e);
    }
  }
}
