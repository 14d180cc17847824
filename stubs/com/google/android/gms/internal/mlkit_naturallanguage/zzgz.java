// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the client of the Firebase Remote Config REST API
// (POST https://firebaseremoteconfig.googleapis.com/v1/projects/{project}/namespaces/{namespace}:fetch).
package com.google.android.gms.internal.mlkit_naturallanguage;

import android.content.Context;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class zzgz {

  private final Context zza;
  @Nullable private final String zzb;
  @Nullable private final String zzc;
  private final String zzd;
  private final long zze;
  private final long zzf;

  zzgz(
      Context context,
      @Nullable String projectId,
      @Nullable String apiKey,
      String namespace,
      long connectTimeoutSeconds,
      long readTimeoutSeconds,
      zzhm logger) {
    this.zza = context;
    this.zzb = projectId;
    this.zzc = apiKey;
    this.zzd = namespace;
    this.zze = connectTimeoutSeconds;
    this.zzf = readTimeoutSeconds;
  }

  /** Opens a connection to the fetch endpoint. */
  final HttpURLConnection zza() throws zzhj {
    try {
      URL url = new URL("https://firebaseremoteconfig.googleapis.com/v1/projects/" + zzb
          + "/namespaces/" + zzd + ":fetch");
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(zze));
      connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(zzf));
      return connection;
    } catch (IOException e) {
      throw new zzhj("Couldn't open a connection to remote config", e);
    }
  }

  /** Fetches the config over the connection; the response carries the "entries" values. */
  final zzhc zza(
      HttpURLConnection connection,
      String installationId,
      String authToken,
      Map<String, String> analyticsUserProperties,
      @Nullable String lastEtag,
      Map<String, String> headers,
      Date fetchTime,
      String sdkVersion,
      zzgs trace) throws zzhj {
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("X-Goog-Api-Key", zzc);
      connection.setRequestProperty("X-Goog-Firebase-Installations-Auth", authToken);
      if (lastEtag != null) {
        connection.setRequestProperty("If-None-Match", lastEtag);
      }
      for (Map.Entry<String, String> header : headers.entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      JSONObject body = new JSONObject()
          .put("appInstanceId", installationId)
          .put("appInstanceIdToken", authToken)
          .put("packageName", zza.getPackageName())
          .put("sdkVersion", sdkVersion)
          .put("analyticsUserProperties", new JSONObject(analyticsUserProperties));
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new IOException("Remote config answered HTTP " + code);
      }
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
          response.write(buffer, 0, read);
        }
      }
      JSONObject json = new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
      JSONObject entries = json.optJSONObject("entries");
      return zzhc.zza(
          new zzgy(entries != null ? entries : new JSONObject(), fetchTime),
          connection.getHeaderField("ETag"));
    } catch (IOException | JSONException e) {
      throw new zzhj("Remote config fetch failed", e);
    } finally {
      connection.disconnect();
    }
  }
}
