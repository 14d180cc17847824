package com.google.android.gms.internal.mlkit_naturallanguage;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides functionality to talk to the Firebase Remote Config REST API.
 */
public class zzhb {
    /**
     * All instances share this one thread, so fetches and their follow-up steps run one at a time,
     * in submission order.
     */
    private static final ExecutorService zzd = Executors.newSingleThreadExecutor();
    /** Twelve hours, in seconds. */
    private static final long zze = TimeUnit.HOURS.toSeconds(12);

    private static final Component<?> zzb =
            Component.builder(zzhb.class)
                    .add(Dependency.required(Context.class))
                    .add(Dependency.required(zzgm.class))
                    .add(Dependency.required(zzhm.class))
                    .add(Dependency.required(zzgn.class))
                    .factory(
                            c ->
                                    new zzhb(
                                            c.get(Context.class),
                                            c.get(zzgm.class),
                                            c.get(zzhm.class),
                                            c.get(zzgn.class)))
                    .build();
    private static final Component<?> zzc =
            Component.builder(zzhm.class)
                    .add(Dependency.required(Context.class))
                    .add(Dependency.required(zzgr.zza.class))
                    .factory(c -> new zzhm(c.get(Context.class), c.get(zzgr.zza.class)))
                    .build();
    public static final zzu<Component<?>> zza =
            zzu.zza(zzb, zzc, zzgm.zza);

    private final Context zzf;

    private final zzgm zzh;
    private final Executor zzg;
    private final zzb zzj;
    private final zzgz zzi;
    private final Map<String, String> zzm = new TreeMap<>();
    private final zzhm zzo;
    private final zzhl zzn;

    /**
     * This holds the most recently loaded or fetched config. It is volatile because it is written
     * on the executor thread and read by callers on other threads.
     */
    @Nullable private volatile zzy<String, String> zzl;

    /**
     * This holds the active config, swapped in only by zza(). Callers read it without locking, so
     * it must stay volatile.
     */
    @Nullable private volatile zzy<String, String> zzk;
    private zzhb(
            Context context,
            zzgm installations,
            zzhm logger,
            zzgn remoteConfigOptions) {
        this(
                context,
                installations,
                zzd,
                logger,
                remoteConfigOptions);
    }
    @VisibleForTesting
    private zzhb(
            Context context,
            zzgm installations,
            ExecutorService taskExecutor,
            zzhm logger,
            zzgn remoteConfigOptions) {
        this(
                context,
                installations,
                taskExecutor,
                restClient -> {
                    Log.d("MLKit RemoteConfigRestC", "Creating HTTP connection to remote config service");
                    return restClient.zza();
                },
                logger,
                remoteConfigOptions);
    }

    /**
     * Creates a new client.
     *
     * @param context the client library context
     * @param installations the installations client, for the installation id and a temporary auth
     *     token
     * @param taskExecutor a background executor for fetches
     * @param connectionFactory opens the HTTP connections to the remote config service
     * @param logger receives the traces of fetches and activations
     * @param remoteConfigOptions the fetch configuration details
     */
    @VisibleForTesting
    private zzhb(
            Context context,
            zzgm installations,
            ExecutorService taskExecutor,
            zzb connectionFactory,
            zzhm logger,
            zzgn remoteConfigOptions) {
        this.zzf = context;
        this.zzh = installations;
        this.zzg = taskExecutor;
        this.zzj = connectionFactory;
        this.zzo = logger;
        zzi =
                new zzgz(
                        context,
                        remoteConfigOptions.zzc(),
                        remoteConfigOptions.zzb(),
                        "firebase",
                        5L,
                        5L,
                        logger);
        zzn = new zzhl(context);
    }

    /**
     * Loads a saved config or fetches a new one in the background, and sets the fetched config.
     *
     * @return a task that completes once the fetch attempt is done
     */
    @NonNull
    public final Task<Void> zza(long minimumFetchTime) {
        Date now = new Date(System.currentTimeMillis());

        zzgs trace = new zzgs();
        trace.zza();

        // A saved config older than minimumFetchTime seconds counts as expired, and a network
        // fetch follows.
        long cacheExpirationTime = minimumFetchTime;
        Task<Void> finalTask =
                Tasks.call(zzg, new zzhd(this, now, cacheExpirationTime, trace))
                        .continueWith(
                                zzg,
                                task -> {
                                    // The trace is closed and reported before the result is
                                    // checked, so failed fetches are recorded too.
                                    trace.zzb();
                                    zzo.zzf(trace);

                                    if (!task.isSuccessful()) {
                                        Log.e("MLKit RemoteConfigRestC", "Fetch failed", task.getException());
                                    }
                                    // If the fetch task failed, getResult rethrows its exception,
                                    // so the returned task fails after the error is logged.
                                    zzy result = (zzy) task.getResult();
                                    if (result == null) {
                                        Log.e("MLKit RemoteConfigRestC", "Remote config was null!");
                                    } else {
                                        Log.d("MLKit RemoteConfigRestC", "Got remote config.");
                                    }
                                    // The fetched config is not returned here. It only lands in
                                    // zzl and has no effect until zza() activates it.
                                    return null;
                                });
        return finalTask;
    }

    /**
     * Sets the active config to the most recently loaded or fetched config.
     */
    public final void zza() {
        zzgs trace = new zzgs();
        trace.zza();
        // Activation is a single reference write, so readers see either the whole old map or the
        // whole new one.
        zzk = zzl;
        trace.zzb();
        zzo.zzg(trace);
    }

    /** Sets default config settings to be returned if no fetched or active value is available. */
    public final void zza(@NonNull Map<String, String> defaultConfig) {
        // The TreeMap is not thread-safe, so every access locks on it. Repeated keys overwrite
        // earlier defaults.
        synchronized (zzm) {
            zzm.putAll(defaultConfig);
        }
    }

    /**
     * Gets the value of a config setting from the active config, or from the default config if no
     * config is active.
     *
     * @param key the name of the config value
     * @return the active or default config value
     */
    public final String zza(@NonNull String key) {
        // The volatile field is read once, so the null check and the lookup use the same map even
        // if activation happens meanwhile.
        zzy<String, String> currentConfig = zzk;

        // Once any config is active, defaults are never consulted, even for keys the active config
        // lacks.
        if (currentConfig != null) {
            return currentConfig.get(key);
        }

        synchronized (zzm) {
            return zzm.get(key);
        }
    }

    /**
     * Loads a valid cached remote config artifact map or fetches from the remote config server.
     *
     * @param now the current time
     * @param cacheExpirationTime the cache expiration time in seconds
     * @param trace the trace to record metrics over
     * @return the saved or fetched config, or null if no valid config could be resolved
     */
    final zzy zza(
            Date now, long cacheExpirationTime, zzgs trace)
            throws Exception {
        zzy<String, String> config =
                this.zzb(now, cacheExpirationTime, trace);
        if (config != null) {
            return config;
        }

        zzy<String, String> fetch = this.zza(now, trace);
        return fetch;
    }

    /**
     * Loads the config map from the local cache.
     *
     * @param now the current time
     * @param cacheExpirationTime the cache expiration time in seconds
     * @param fetchMetricsHelper helper class to track fetch metrics
     * @return the saved config, or null if no valid saved config was found
     */
    private final zzy<String, String> zzb(
            Date now,
            long cacheExpirationTime,
            zzgs fetchMetricsHelper) {

        zzgy response = zzn.zza(fetchMetricsHelper);
        if (response == null) {
            return null;
        }

        JSONObject jsonConfig = response.zza();
        zzy<String, String> config;
        try {
            config = zzc(jsonConfig);
        } catch (JSONException e) {
            // A malformed saved config yields null, so the caller falls through to a network
            // fetch.
            fetchMetricsHelper.zzb(zzaq.zzbg.zzb.FILE_READ_RETURNED_MALFORMED_DATA);

            String json = String.valueOf(jsonConfig);
            String message =
                    new StringBuilder(json.length() + 48)
                            .append("Saved remote config setting has invalid format: ")
                            .append(json)
                            .toString();
            Log.e("MLKit RemoteConfigRestC", message, e);

            return null;
        }

        // This is set before the expiry check, so an expired saved config can still be activated
        // if the network fetch fails.
        zzl = config;
        fetchMetricsHelper.zzc();

        Date timeCreated = response.zzb();
        // For example, a config created at 10:00 with 86400 seconds expires at 10:00 the next day.
        Date cacheExpirationDeadline = new Date(
                timeCreated.getTime() + TimeUnit.SECONDS.toMillis(cacheExpirationTime));
        // after() is strict, so a config read exactly at its deadline is still used.
        if (now.after(cacheExpirationDeadline)) {
            Log.i("MLKit RemoteConfigRestC", "Saved remote config is past its expiration time.");
            return null;
        }

        return config;
    }

    /**
     * Fetches the config map from the config network server.
     *
     * @param when the time of the fetch attempt
     * @return the config map, or null if no suitable config could be found
     * @throws InterruptedException if the thread is interrupted
     */
    private final zzy<String, String> zza(
            Date when, zzgs fetchMetricsHelper) throws zzhj, InterruptedException {
        Log.d("MLKit RemoteConfigRestC", "Getting installation id...");
        try {
            zzh.zza();
        } catch (IOException e) {
            fetchMetricsHelper.zza(zzaq.zzbg.zzb.UNKNOWN_ERROR);

            Log.e("MLKit RemoteConfigRestC", "Initializing installation id failed", e);
            return null;
        }
        Log.d("MLKit RemoteConfigRestC", "Got installation id. Checking temporary token for expiry...");

        final String authToken;
        authToken = zzh.zzc();

        Log.d("MLKit RemoteConfigRestC", "Got valid temporary auth token. Fetching remote config...");

        zza fetchAttempt = new zza(authToken, when, fetchMetricsHelper);

        // On failure, neither the cache nor zzl is touched, and the previous loaded config stays.
        if (!zzhq.zza(fetchAttempt)) {
            fetchMetricsHelper.zza(
                    zzaq.zzbg.zzb.RPC_EXPONENTIAL_BACKOFF_FAILED);
            return null;
        }

        // The response is written to the cache before zzl changes, so a thrown cache write leaves
        // zzl as it was.
        zzy<String, String> config = fetchAttempt.zzc();
        String str = String.valueOf(config);
        Log.d("MLKit RemoteConfigRestC", new StringBuilder(str.length() + 26).append("writeAndSetFetchedConfig: ").append(str).toString());

        // Write out the response to the cache store.
        zzn.zza(fetchAttempt.zzb(), fetchMetricsHelper);

        // Set the fetched config.
        this.zzl = config;

        return config;
    }

    /**
     * Each value is wrapped and re-parsed so JSON literals become their string form. For example,
     * raw "abc" with quotes gives abc, and 42 gives "42".
     */
    private static zzy<String, String> zzc(JSONObject json) throws JSONException {
        final zzx<String, String> map = new zzx<>();

        for (String key : (Iterable<String>) json::keys) {
            String value;
            try {
                // Each value is re-parsed as JSON to get its string form.
                String rawValue = json.getString(key);
                if (rawValue == null) {
                    value = null;
                } else if (rawValue.isEmpty()) {
                    // Empty values skip re-parsing, because wrapping them would give "{ "value":
                    // }", which does not parse.
                    value = "";
                } else {
                    value =
                            new JSONObject("{ \"value\": " + rawValue + " }")
                                    .getString("value");
                }
            } catch (JSONException e) {
                Log.e(
                        "MLKit RemoteConfigRestC",
                        "Getting JSON string value for remote config key " + key + " failed",
                        e);
                // One bad value aborts the whole map. Callers then record it as malformed data and
                // use no part of it.
                throw e;
            }
            map.zza(key, value);
        }

        return map.zza();
    }

    /**
     * Opens HTTP connections to the remote config service; tests may supply their own.
     */
    @VisibleForTesting
    interface zzb {
        HttpURLConnection zza(zzgz restClient)
                throws zzhj;
    }

    /** A single fetch attempt; keeps the fetched response and the parsed config. */
    private final class zza implements zzhr {
        private final String zza;
        private final Date zzb;
        private final zzgs zzc;
        private zzgy zze;
        private zzy<String, String> zzd;

        zza(String authToken, Date fetchTime, zzgs trace) {
            this.zza = authToken;
            this.zzb = fetchTime;
            this.zzc = trace;
        }

        @Override
        public final boolean zza() throws zzhj {

            HttpURLConnection connection;
            try {
                // A connection failure is recorded as NO_CONNECTION, and the attempt reports false
                // rather than throwing.
                connection = zzhb.this.zzj.zza(zzhb.this.zzi);
            } catch (zzhj e) {
                Log.e("MLKit RemoteConfigRestC", "Creating HTTP connection to remote config service failed", e);
                zzc.zzc(zzaq.zzbg.zzb.NO_CONNECTION);
                return false;
            }

            zzhc fetchResponse =
                    zzhb.this.zzi.zza(
                            connection,
                            zzhb.this.zzh.zzb().zza(),
                            this.zza,
                            zzy.zza(),
                            null,
                            zzy.zza(),
                            this.zzb,
                            "o:a:mlkit:1.0.0",
                            zzc);

            Log.d("MLKit RemoteConfigRestC", "Got FetchResponse");

            // The raw response is kept so the caller can write it to the cache after a successful
            // parse.
            this.zze = fetchResponse.zza();

            JSONObject jsonConfig = this.zze.zza();
            try {
                // If parsing fails, zzd stays null and the attempt reports false, so zzc() is only
                // read after success.
                this.zzd = zzhb.zzc(jsonConfig);
            } catch (JSONException e) {
                zzc.zzc(
                        zzaq.zzbg.zzb.RPC_RETURNED_MALFORMED_RESULT);
                String json = String.valueOf(jsonConfig);
                String message =
                        new StringBuilder(json.length() + 50)
                                .append("Fetched remote config setting has invalid format: ")
                                .append(json)
                                .toString();
                Log.e("MLKit RemoteConfigRestC", message, e);
                return false;
            }

            return true;
        }

        public final zzgy zzb() {
            return zze;
        }

        public final zzy<String, String> zzc() {
            return zzd;
        }
    }
}
