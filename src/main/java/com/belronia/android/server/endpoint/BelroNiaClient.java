/*
 * Sends the app's account, call, voicemail, greeting, device, blocked-number and subscription
 * requests to one backend and returns the replies as JSONObject or raw bytes. Each endpoint method
 * reads the stored account token, builds a URL under getServer() with a form or JSON body, and
 * hands off to the getJSON/getUrl overloads. All of those end in the seven-argument getUrl, which
 * opens the connection, follows redirects, retries on I/O errors and returns the body for the last
 * getJSON to parse. setContext must run before anything else, because almost every method reads
 * the context through the soft reference. The static SERVER, CURRENT_SESSION and LOOKUPS fields
 * are shared by all callers, and a gzip file cache keyed by a hash of the URL backs the lookup and
 * stats calls. isOK and handleResponse read the server's status and error_code and can clear the
 * token, open login or restart the app.
 */
package com.belronia.android.server.endpoint;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.data.DeviceItem;
import com.belronia.android.data.NumberItem;
import com.belronia.android.data.VoicemailItem;
import com.belronia.android.di.ComponentRoot;
import com.belronia.android.party.events.EventData;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.endpoint.data.JSONResponse;
import com.belronia.android.server.endpoint.data.Status;
import com.belronia.android.server.endpoint.data.UserLoginType;
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper;
import com.belronia.android.utils.CloseUtils;
import com.belronia.android.utils.FileUtils;
import com.belronia.android.utils.JSONUtils;
import com.belronia.android.utils.SignatureUtils;
import com.belronia.android.utils.SimpleMD5;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.UrlDataListener;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

/**
 * Endpoint making the calls to the server side api
 */
public class BelroNiaClient {

    private static final String TAG = BelroNiaClient.class.getSimpleName();

    /**
     * Created eagerly and returned by getInstance, so the lazily cached use cases, the Random and
     * the testingNumber guard below are shared by every caller in the process.
     */
    private static final BelroNiaClient INSTANCE = new BelroNiaClient();

    public static long LAST_HOST_MESSAGE;

    public static JSONObject STATUS;

    /**
     * Default base URL. getServer overwrites it whenever remote config supplies a non-blank
     * https_api, so it keeps the last remote value, and testVoicemail reads it directly without
     * that refresh.
     */
    public static String SERVER = "https://api.backend.example";

    /**
     * Session JSON set outside this class. Null means there is no session, and getAccountSetting
     * then falls back to its default; broadcast and updateSettings replace its settings object
     * with the server's copy after an OK reply.
     */
    public static JSONObject CURRENT_SESSION = null;

    /**
     * Null until the first setContext call. Its null state is how setContext tells its first call
     * apart, and getContext, getEvents and the other lazy getters dereference it without a null
     * check.
     */
    private static SoftReference<Context> contextSoftReference;

    /**
     * In-memory number lookups read by cachedLookupNumber. In this class only the first setContext
     * call fills it, from the serialized cache file.
     */
    private static final Map<String, String> LOOKUPS = new HashMap<>();

    /**
     * Supplies the random jitter for the pause before getUrl retries a failed request.
     */
    private Random random = new Random();

    /**
     * Fetched on first use from the application's component root and then kept; it stays null
     * while the context reference has been cleared.
     */
    private PreferenceUseCase preferenceUseCase;

    private EventsUseCase events;

    private FirebaseRemoteUseCase remoteUseCase;

    /**
     * Guards testVoicemail: getAndSet(true) lets only one test run at a time, and the method's
     * finally block clears the flag again.
     */
    private final AtomicBoolean testingNumber = new AtomicBoolean(false);

    public static BelroNiaClient getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call, while the reference is still null, loads the lookup cache; later calls
     * just replace the reference. The application context is stored rather than the argument, so a
     * passed Activity is not held.
     */
    public static void setContext(Context context) {
        if (contextSoftReference == null) {
            Timber.i("loading lookups from cache...");
            // The cast is unchecked: whatever object was serialized under this name is treated as
            // a string map, and a null or empty result leaves LOOKUPS unchanged.
            Map<String, String> lookupCache = (Map<String, String>) FileUtils.deserializeObject(context, "lookups.cache.1");
            if (lookupCache != null && !lookupCache.isEmpty()) {
                LOOKUPS.putAll(lookupCache);
                Timber.i("lookups from cache: %s", lookupCache.size());
            }
        }
        contextSoftReference = new SoftReference<>(context.getApplicationContext());
    }

    /**
     * Static counterpart of getEvents, used from isOK's catch block. It does not cache the result
     * and returns null once the context has been collected.
     */
    private static EventsUseCase GetEvents() {
        if (contextSoftReference.get() != null) {
            return ((BelroNiaApplication) contextSoftReference.get().getApplicationContext()).getEvents();
        }
        return null;
    }

    /**
     * Deletes every top-level entry in the app cache directory, including the gzip URL cache
     * files. File.delete returns false instead of throwing for entries it cannot remove, so those
     * stay in place without notice.
     */
    private void deleteCache() {
        getEvents().logEvent("delete_cache");
        File cacheDir = getContext().getCacheDir();
        try {
            File[] files = cacheDir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            getEvents().logError("Delete Cache", e);
        }
    }

    /**
     * Maps the reply's devices array to DeviceItem objects and returns an empty list when the
     * array is missing. Missing string fields become "" through optString, last_activity becomes
     * 0, and host and blocked default to false.
     */
    @NonNull
    private List<DeviceItem> devicesToList(JSONObject json) {
        ArrayList<DeviceItem> devices = new ArrayList<>();
        final JSONArray array = json.optJSONArray("devices");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject obj = array.optJSONObject(i);
                final String name = obj.optString("name");
                final String deviceId = obj.optString("id");
                final String ipAddress = obj.optString("ip");
                final String model = obj.optString("model");
                final String brand = obj.optString("brand");
                final String type = obj.optString("type");
                final boolean host = obj.optBoolean("host", false);
                final boolean blocked = obj.optBoolean("blocked", false);

                final long lastActivity = obj.optLong("last_activity");

                DeviceItem item = new DeviceItem();
                item.setBrand(brand);
                item.setDeviceId(deviceId);
                item.setHost(host);
                item.setType(type);
                item.setLastActivity(lastActivity);
                item.setModel(model);
                item.setName(name);
                item.setIp(ipAddress);
                item.setBlocked(blocked);
                
                devices.add(item);
            }
        }
        return devices;
    }

    /**
     * Falls back to def when there is no session or the session has no settings key; optString
     * also returns def when the key itself is missing.
     */
    public static String getAccountSetting(String key, String def) {
        if (CURRENT_SESSION == null || !CURRENT_SESSION.has("settings")) {
            return def;
        }
        JSONObject settings = CURRENT_SESSION.optJSONObject("settings");
        return settings.optString(key, def);
    }

    /**
     * Builds the single Bearer header that every authenticated call passes down to getUrl. On an
     * emulator it logs only that the header was set, never the token.
     */
    private Map<String, String> getAuthorizationHeader(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        if (Utils.isEmulator()) {
            Timber.w("Auth Token set");
        }
        return headers;
    }

    /**
     * Cache-first fetch: getCachedUrl returns fresh cached bytes or downloads and stores them, and
     * the bytes are then parsed. Unlike the URL-based getJSON overloads, a parse failure here
     * propagates as JSONException to the caller.
     */
    private JSONObject getCachedJSON(String url, long ttl, Map<String, String> headers) throws IOException, JSONException {
        return getJSON(getCachedUrl(url, ttl, headers));
    }

    private JSONObject getJSON(URL url, Map<String, String> headers) throws IOException {
        return getJSON(url, null, headers);
    }

    private ComponentRoot getComponentRoot() {
        return ((BelroNiaApplication) contextSoftReference.get().getApplicationContext()).getComponentRoot();
    }

    /**
     * The timeout comes from remote config and is truncated to int. getUrl applies it only when it
     * is at least 500 ms; smaller values leave the connection's own defaults in place.
     */
    private int getConnectionTimeout() {
        return (int) getRemoteUseCase().getLong("connection_timeout");
    }

    /**
     * Returns null when the soft reference has been cleared, and throws NullPointerException if
     * setContext was never called.
     */
    @Nullable
    public static Context getContext() {
        return contextSoftReference.get();
    }

    /**
     * A non-blank remote https_api value replaces SERVER on every call. A blank value keeps
     * whatever SERVER last held.
     */
    private String getServer() {
        String server = getRemoteUseCase().getString("https_api");
        if (server.trim().length() > 0) {
            SERVER = server;
        }
        return SERVER;
    }

    /**
     * Cached on the first call that finds a live context; until then each call retries the lookup
     * and may return null.
     */
    private EventsUseCase getEvents() {
        if (events == null && contextSoftReference.get() != null) {
            events = ((BelroNiaApplication) contextSoftReference.get().getApplicationContext()).getEvents();
        }
        return events;
    }

    private PreferenceUseCase getPreferenceUseCase() {
        if (preferenceUseCase == null && contextSoftReference.get() != null) {
            preferenceUseCase = ((BelroNiaApplication) contextSoftReference.get().getApplicationContext()).getComponentRoot().getPreferenceUseCase();
        }
        return preferenceUseCase;
    }

    private FirebaseRemoteUseCase getRemoteUseCase() {
        if (remoteUseCase == null && contextSoftReference.get() != null) {
            remoteUseCase = ((BelroNiaApplication) contextSoftReference.get().getApplicationContext()).getComponentRoot().getRemoteUseCase();
        }
        return remoteUseCase;
    }

    /**
     * The call id goes into the path without URL encoding. The empty body turns this into a POST
     * with no payload.
     */
    JSONObject ackVoicemail(final String callId) {
        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                Timber.e("Error setting voicemail read: Invalid Credentials");
                return null;
            }

            final String url = getServer() + "/api/voicemail/ack/" + callId;
            // Passing "" instead of null matters: getUrl switches to POST for any non-null body
            // and writes bytes only when the body is longer than zero.
            return getJSON(new URL(url), "", getAuthorizationHeader(token));

        } catch (Exception e) {
            Timber.e(e, "Voicemail Ack");
        }
        return null;
    }

    JSONObject addBlockedNumber(final String number) {
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                Timber.e("Error sending channel timeout: Invalid Access Token");
                return null;
            }

            final String url = getServer() + "/api/blocked/numbers/add";
            // A null Locale makes String.format skip localization, so the output does not depend
            // on the device language.
            final String postData = String.format((Locale) null,
                    "number=%s",
                    URLEncoder.encode(number, "UTF-8"));

            return getJSON(new URL(url), postData, getAuthorizationHeader(accountToken));
        } catch (Exception e) {
            Timber.e(e, "Add blocked list Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * The long named number is sent as time and the boolean who as video. The name is added only
     * when source is non-null.
     */
    JSONObject addCall(String from, String callState, int duration, String source, long number, boolean who) {
        Timber.i("Adding call");
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        // The event is logged before the request, so it is counted even when the request later
        // fails.
        getEvents().logEvent(EventData.ADD_CALL.INSTANCE);

        try {
            final String url = getServer() + "/api/account/call/add";
            String postData = "address=" + URLEncoder.encode(from, "UTF-8") +
                    "&time=" + number +
                    "&video=" + who +
                    "&call_type=" + callState +
                    "&duration=" + duration;
            if (source != null) {
                postData += "&name=" + URLEncoder.encode(source, "UTF-8");
            }

            JSONObject json = getJSON(new URL(url), postData, getAuthorizationHeader(token));

            // A non-OK reply goes through handleResponse, which may restart the app or open login,
            // but the reply is still returned to the caller.
            if (!isOK(json)) {
                handleResponse(json);
            }

            return json;

        } catch (Exception e) {
            getEvents().logError("Add Call", e);
            Timber.e(e, "Add call Error");
        }
        return null;
    }

    JSONObject answerVideoCall(String number, String idx) {
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/twilio/video/answer";
            String postData = "from=" + URLEncoder.encode(number, "UTF-8") + "&room=" + URLEncoder.encode(idx, "UTF-8");

            // Uses the byte-array overload with a null MIME type, so getUrl falls back to the form
            // content type.
            JSONObject json = getJSON(new URL(url), postData.getBytes("UTF-8"), 0, null, getAuthorizationHeader(token));

            if (!isOK(json)) {
                handleResponse(json);
            }

            return json;

        } catch (Exception e) {
            getEvents().logError("Twilio answer message", e);
            Timber.e(TAG, "twilio video answer message Error");
        }
        return null;
    }

    /**
     * Synchronized so concurrent attach requests on this singleton run one after another. It
     * returns the reply's number only when isOK is true, otherwise null; a reply without number
     * gives "" from optString.
     */
    public synchronized String attachNumber(boolean digititsOnly) {
        Timber.i("attach number");
        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }
            // The network country from the telephony use case becomes the last path segment of the
            // attach URL.
            final String countryNetwork = getComponentRoot().getTelephonyUseCase().getNetworkCountry(false);
            String url = getServer() + "/api/twilio/attach/" + countryNetwork;
            // digititsOnly is appended as the single flag, "true" or "false".
            url += "?single=" + digititsOnly;

            JSONObject json = getJSON(new URL(url), getAuthorizationHeader(token));

            if (json == null) {
                return null;
            }

            if (isOK(json)) {
                return json.optString("number");
            }
        } catch (Exception e) {
            getEvents().logError("Attach Number", e);
        }
        return null;
    }

    public JSONObject broadcast(JSONObject data) {
        return broadcast(data, null);
    }

    @Nullable
    public JSONObject broadcast(JSONObject data, @Nullable String clientId) {
        String token = Utils.getAccountToken(getContext());
        if (token == null) {
            return null;
        }
        try {
            data.put("client_id", Utils.getDeviceId(getContext()));
            String url = getServer() + "/api/account/broadcast";
            if (!Utils.isEmpty(clientId)) {
                url += "?client_id=" + clientId;
            }

            JSONObject json = getJSON(new URL(url), data.toString().getBytes("UTF-8"), 0, "application/json", getAuthorizationHeader(token));

            if (!isOK(json)) {
                handleResponse(json);
            } else if (CURRENT_SESSION != null && json.has("settings")) {
                CURRENT_SESSION.put("settings", json.get("settings"));
            }

            return json;
        } catch (Exception e) {
            getEvents().logError("Broascast message", e);
        }
        return null;
    }

    /**
     * Reads only the in-memory LOOKUPS map and never touches the network, returning null for
     * unknown numbers.
     */
    public String cachedLookupNumber(String phoneNumber) {
        return LOOKUPS.get(phoneNumber);
    }

    /**
     * Deletes cache files last modified more than 30 days ago: 1000L*60*60*24*30 = 2,592,000,000
     * ms. The long literals keep the product from overflowing int.
     */
    public void checkCache() {
        long ageCheck = System.currentTimeMillis();
        File cacheDir = getContext().getCacheDir();
        try {
            File[] files = cacheDir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.lastModified() < (ageCheck - (1000L * 60L * 60L * 24L * 30L))) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            getEvents().logError("Invalidate Cache", e);
        }
    }

    @Nullable
    JSONObject createAccount(String token, UserLoginType type) {
        long start = System.currentTimeMillis();
        JSONObject json = null;
        try {
            Context context = getContext();
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = telephony.getSimCountryIso();
            // Any failure here, such as a missing package, or the IllegalStateException for a null
            // application name, is caught below, so the method returns null.
            String app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String applicationName = Utils.getApplicationName(context);
            if (applicationName == null) {
                throw new IllegalStateException("Invalid application name");
            }

            String url = String.format("%s/api/account/create", getServer());

            String postData = String.format("protocol=1&version=%s&application=%s&country=%s&type=%s&client_id=%s&host=true",
                    app_version,
                    applicationName,
                    countryCode == null ? "" : countryCode.toUpperCase(),
                    type.getServerCode(),
                    Utils.getDeviceId(context));

            postData += "&access_token=" + URLEncoder.encode(token, "UTF-8");

            Timber.d("calling registration url " + url);

            // Goes through getJSON(URL, String), so there are no retries beyond getUrl's own, no
            // headers and the remote-config timeout.
            json = getInstance().getJSON(new URL(url), postData);

        } catch (Exception e) {
            getEvents().logError("Create Account Error", e);
        } finally {
            // The finally block logs the elapsed time whether the request succeeded, failed or
            // threw.
            long duration = System.currentTimeMillis() - start;
            Timber.i("Total upload time: " + duration);
        }
        return json;
    }

    JSONObject deleteAccount() {
        // The delete event is logged before the token check, so it is recorded even when no
        // request is sent.
        getEvents().logEvent(EventData.DELETE_ACCOUNT.INSTANCE);
        final String token = Utils.getAccountToken(getContext());
        if (token == null) {
            return null;
        }
        try {
            final String url = getServer() + "/api/account/delete";
            return getJSON(new URL(url), "", getAuthorizationHeader(token));
        } catch (Exception e) {
            getEvents().logError("Logout Error", e);
        }
        return null;
    }

    /**
     * Returns true only for an OK reply. A missing token, a failed request or an error reply gives
     * false, and error replies also go through handleResponse.
     */
    boolean deleteAllCalls() {
        Timber.i("Deleting all calls");
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return false;
        }

        getEvents().logEvent("delete_all_calls");
        try {
            final String url = getServer() + "/api/account/call/delete/all";
            JSONObject json = getJSON(new URL(url), "", getAuthorizationHeader(token));
            if (!isOK(json)) {
                handleResponse(json);
                return false;
            }
            return true;
        } catch (Exception e) {
            getEvents().logError("Delete Call", e);
        }
        return false;
    }

    JSONObject deleteBlockedNumber(final String number) {
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                Timber.e("Error sending channel timeout: Invalid Access Token");
                return null;
            }

            final String url = getServer() + "/api/blocked/numbers/delete";
            final String postData = String.format((Locale) null,
                    "number=%s",
                    URLEncoder.encode(number, "UTF-8"));

            return getJSON(new URL(url), postData, getAuthorizationHeader(accountToken));
        } catch (Exception e) {
            Timber.e(e, "Delete blocked list");
        }
        return null;
    }

    JSONObject deleteCall(String callId) {
        Timber.i("Deleting call " + callId);
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        getEvents().logEvent(EventData.DELETE_CALL.INSTANCE);
        try {
            final String url = getServer() + "/api/account/call/delete";
            final String postData = "call_id=" + URLEncoder.encode(callId, "UTF-8");
            final JSONObject json = getJSON(new URL(url), postData, getAuthorizationHeader(token));

            if (!isOK(json)) {
                handleResponse(json);
            }

            return json;

        } catch (Exception e) {
            getEvents().logError("Delete Call", e);
        }
        return null;
    }

    /**
     * The voicemail's server id is placed in the path without encoding and sent as an empty POST.
     */
    JSONObject deleteVoicemail(VoicemailItem voicemail) {
        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                Timber.e("Error deleting voicemails: Invalid Credentials");
                return null;
            }

            Timber.i("Deleting voicemail " + voicemail.getBelroNiaId());

            final String url = getServer() + "/api/voicemail/delete/" + voicemail.getBelroNiaId();
            return getJSON(new URL(url), "", getAuthorizationHeader(token));

        } catch (Exception e) {
            Timber.e(e, "Voicemail Delete");
        }
        return null;
    }

    /**
     * Unlike most methods here, it throws IOException from URL building or encoding instead of
     * catching it. It returns null without a token or on a non-OK reply, and otherwise the device
     * list parsed from the reply.
     */
    public List<DeviceItem> deviceLogout(DeviceItem device) throws IOException {
        List<DeviceItem> response = null;
        String token = Utils.getAccountToken(getContext());
        if (token == null) {
            return null;
        }
        final String url = String.format("%s/api/account/device/reset", getServer());
        final String postData = String.format("client_id=%s", URLEncoder.encode(device.getDeviceId(), "UTF-8"));
        JSONObject json = getJSON(new URL(url), postData, getAuthorizationHeader(token));
        if (isOK(json)) {
            response = devicesToList(json);
        }
        return response;
    }

    @Nullable
    public JSONObject getBlockedNumbers() {
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                Timber.e("Error sending channel timeout: Invalid Access Token");
                return null;
            }

            final String url = getServer() + "/api/blocked/numbers/list";
            return getJSON(new URL(url), getAuthorizationHeader(accountToken));
        } catch (Exception e) {
            Timber.e(e, "Get Blocked list");
        }
        return null;
    }

    @Nullable
    public byte[] getCachedData(@NonNull String url, long ttl) throws IOException {
        byte[] out = null;
        FileInputStream fis = null;
        File f = null;
        File cacheDir = getContext().getCacheDir();
        try {
            long mills = System.currentTimeMillis();
            // The cache file name is the SimpleMD5 hash of the full URL, so a different query
            // string maps to a different file.
            f = new File(cacheDir, SimpleMD5.MD5(url));
            if (f.exists() && ((mills - f.lastModified()) < ttl)) {
                fis = new FileInputStream(f);
                GZIPInputStream gz = new GZIPInputStream(fis);
                Timber.i("loaded cached url " + url);
                out = FileUtils.getStreamData(gz);
            }

        } catch (Exception e) {
            // A file that cannot be read or decompressed is removed, so the next call downloads
            // the data again instead of failing on the same file.
            if (f != null) {
                f.delete();
            }
            getEvents().logError("Cached URL", e);
            invalidateCache(url);

        } finally {
            CloseUtils.closeQuietly(fis);
        }
        return out;
    }

    @Nullable
    public byte[] getCachedUrl(@NonNull String url, long ttl) throws IOException {
        return getCachedUrl(url, ttl, null);
    }

    @Nullable
    JSONObject getCallsBefore(long timestamp, int numCalls) {

        String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }

        try {
            // Sends numCalls as limit and timestamp as before, unencoded, as a GET.
            String url = getServer() + "/api/account/calls?" + "limit=" + numCalls + "&before=" + timestamp;
            JSONObject json = getJSON(new URL(url), getAuthorizationHeader(accountToken));
            if (json == null) {
                return null;
            }
            if (!isOK(json)) {
                handleResponse(json);
            }
            return json;

        } catch (Exception e) {
            getEvents().logError("Calls Before", e);
        }
        return null;
    }

    @Nullable
    JSONObject getCallsBetween(long start, long end) {

        String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/account/calls?";
            // The partial URL becomes part of the format string itself, and start and end fill the
            // two %d slots as plain integers.
            url = String.format((Locale) null, url + "from=%d&to=%d", start, end);
            JSONObject json = getJSON(new URL(url), getAuthorizationHeader(accountToken));
            if (json == null) {
                return null;
            }
            if (!isOK(json)) {
                handleResponse(json);
            }
            return json;

        } catch (Exception e) {
            getEvents().logError("Calls Before", e);
        }
        return null;
    }

    /**
     * An empty conference name is rejected before the event is logged and before the token is
     * read.
     */
    public JSONObject getConference(@NonNull String conferenceName) {
        if (Utils.isEmpty(conferenceName)) {
            Timber.w("getConference: invalid conference name");
            return null;
        }
        getEvents().logEvent("twilio_conference_call");
        final String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/twilio/conference/" + conferenceName;
            return getJSON(new URL(url), getAuthorizationHeader(accountToken));
        } catch (Exception e) {
            getEvents().logError("Twilio Conference Call", e);
        }
        return null;
    }

    public List<DeviceItem> getDevices() {
        // The fallback is an immutable empty list, so callers must not add to what they get back
        // without a token or after an error.
        List<DeviceItem> response = Collections.emptyList();
        try {
            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return response;
            }
            final String url = getServer() + "/api/account/devices";
            JSONObject resp = getJSON(new URL(url), getAuthorizationHeader(token));
            if (resp != null) {
                response = devicesToList(resp);
            }
        } catch (Exception e) {
            getEvents().logError("DevicesLoad", e);
        }
        return response;
    }

    public JSONObject getGreeting(String number) {
        final String accountToken = Utils.getAccountToken(getContext());
        // Uses Utils.isEmpty rather than a null check, so it also stops when the stored token is
        // empty.
        if (Utils.isEmpty(accountToken)) {
            return null;
        }
        try {
            String url = getServer() + "/api/account/greeting";
            if (!Utils.isEmpty(number)) {
                url += "?number=" + URLEncoder.encode(number, "UTF-8");
            }
            return getJSON(new URL(url), getAuthorizationHeader(accountToken));

        } catch (Exception e) {
            getEvents().logError("Greeting ERROR", e);
        }
        return null;
    }

    @Nullable
    public byte[] getPollyAudio(String text, String region) throws IOException {
        return getPollyAudio(text, region, Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
    }

    @Nullable
    public byte[] getPollyAudio(String text, String region, String language) throws IOException {
        String accountToken = Utils.getAccountToken(getContext());
        if (accountToken == null) {
            return null;
        }
        if (language == null) {
            language = "";
        }
        if (region == null) {
            region = "";
        }
        String url = getServer() + "/api/polly?text=" + URLEncoder.encode(text, "UTF-8") +
                "&lang=" + language + "&gender=" + region;
        return getUrl(new URL(url), null, 0, null, null, 5000, getAuthorizationHeader(accountToken));
    }

    public JSONObject getSpotifyArtist(String artistId) {

        String authToken = Utils.getAccountToken(getContext());
        if (authToken == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/spotify/artist?id=" + URLEncoder.encode(artistId, "UTF-8");
            JSONObject json = getJSON(new URL(url), getAuthorizationHeader(authToken));
            if (json == null) {
                return null;
            }
            if (!isOK(json)) {
                handleResponse(json);
            }
            return json;

        } catch (Exception e) {
            getEvents().logError("getSpotifyArtist", e);
        }
        return null;
    }

    /**
     * The reply is checked with isOK and error replies go through handleResponse, but the JSON is
     * returned either way.
     */
    public JSONObject getSpotifyHistory(int page, int limit) {

        String authToken = Utils.getAccountToken(getContext());
        if (authToken == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/spotify/history?";
            url = String.format((Locale) null, url + "limit=%d&page=%d", limit, page);
            JSONObject json = getJSON(new URL(url), getAuthorizationHeader(authToken));
            if (json == null) {
                return null;
            }
            if (!isOK(json)) {
                handleResponse(json);
            }
            return json;

        } catch (Exception e) {
            getEvents().logError("Calls Before", e);
        }
        return null;
    }

    @Nullable
    JSONObject getStats(long ttl) {
        getEvents().logEvent("user_stats");
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/account/stats?";
            url += "since=" + ttl;
            // getCachedJSON may throw on a bad cached or fresh body; the catch below turns that
            // into null.
            return getCachedJSON(url, 1000 * 60 * 60 * 24, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("Contact stats", e);
        }
        return null;
    }

    @Nullable
    public JSONObject getStripeSession(String plan) {
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                Timber.e("Error sending channel timeout: Invalid Access Token");
                return null;
            }

            Boolean testMode = getRemoteUseCase().getBoolean("stripe_test_mode");
            String url = getServer() + "/api/stripe/session?plan=" + URLEncoder.encode(plan, "UTF-8")
                    + "&test=" + testMode;
            return getJSON(new URL(url), getAuthorizationHeader(accountToken));
        } catch (Exception e) {
            Timber.e(e, "Get Blocked list");
        }
        return null;
    }

    /**
     * Plain GET with no headers, no retries yet and the remote-config timeout; it returns null for
     * 400, 401, 404 and 5xx replies.
     */
    public byte[] getUrl(URL url) throws IOException {
        return getUrl(url, null);
    }

    @Nullable
    JSONObject getVerifiedNumbers() {
        Timber.i("Getting verified numbers");
        try {
            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }
            String url = getServer() + "/api/account/verified_numbers";
            return getJSON(new URL(url), getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("Get Verified Number", e);
        }
        return null;
    }

    @UiThread
    public void handleResponse(JSONObject json) {
        if (json != null && !isOK(json)) {
            String errorCode = json.optString("error_code");
            if ("account_not_found".equals(errorCode)) {
                getEvents().logEvent("api_account_not_found");
                Utils.resetAndRestart(getContext());
            } else if ("token_not_found".equals(errorCode)) {
                getEvents().logEvent("api_token_not_found");
            } else if ("auth_failed".equals(errorCode)) {
                getEvents().logEvent("api_auth_failed");
                UI.startLogin(getContext(), true, true);
            } else if ("invalid_credentials".equals(errorCode)) {
                getEvents().logEvent("api_invalid_credential");
                UI.startLogin(getContext(), true, true);
            } else if ("reset".equals(errorCode)) {
                getEvents().logEvent("api_account_reset");
                Utils.resetAndRestart(getContext());
            } else if ("permission_denied".equals(errorCode)) {
                getEvents().logEvent("api_permission_denied");
            } else if ("rate_limit".equals(errorCode)) {
                getEvents().logEvent("api_rate_limit");
            } else if ("device_not_found".equals(errorCode)) {
                getEvents().logEvent("device_not_found");
            } else if ("invalid_version".equals(errorCode)) {
                UI.showLongToast(getContext(), R.string.invalid_version);
                getEvents().logEvent("api_invalid_version");
                Utils.resetAndRestart(getContext());
                // After the reset, the store listing for this package is opened.
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than an Activity.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Synchronized on the singleton like the other call-control methods. The call sid and text are
     * encoded; language and the two booleans are inserted as they are, and null text becomes an
     * empty value.
     */
    public synchronized JSONObject hangupCall(String callSid, String text, String language, boolean male, boolean direct) {
        Timber.i("Putting call on hold: " + callSid);
        try {

            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }

            String url = getServer() + "/api/twilio/call/hangup";
            String postData = String.format((Locale) null,
                    "callSid=%s&text=%s&language=%s&male=%s&voicemail=%s",
                    URLEncoder.encode(callSid, "UTF-8"),
                    (text == null ? "" : URLEncoder.encode(text, "UTF-8")),
                    language,
                    male,
                    direct);

            return getJSON(new URL(url), postData, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("hangup Error", e);
        }
        return null;
    }

    /**
     * Same hangup endpoint as hangupCall, but it sends an audio URL instead of text and language.
     */
    synchronized JSONObject hangupCallByAudio(String callSid, String audioUrl, boolean isVoicemail) {
        Timber.i("Putting call on hold: " + callSid);
        try {

            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }

            String url = getServer() + "/api/twilio/call/hangup";
            String postData = String.format((Locale) null,
                    "callSid=%s&url=%s&voicemail=%s",
                    URLEncoder.encode(callSid, "UTF-8"),
                    URLEncoder.encode(audioUrl, "UTF-8"),
                    String.valueOf(isVoicemail));

            return getJSON(new URL(url), postData, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("hangup Error", e);
        }
        return null;
    }

    JSONObject hangupVideoCall(String number, String idx) {
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/twilio/video/hangup";
            String postData = "from=" + URLEncoder.encode(number, "UTF-8") +
                    "&room=" + URLEncoder.encode(idx, "UTF-8");

            // The room id is sent as room and the caller's number as from, posted with the default
            // form content type.
            JSONObject json = getJSON(new URL(url), postData.getBytes("UTF-8"), 0, null, getAuthorizationHeader(token));

            if (!isOK(json)) {
                handleResponse(json);
            }

            return json;

        } catch (Exception e) {
            getEvents().logError("Twilio message", e);
            Timber.e(e, "twilio video call hangup Error");
        }
        return null;
    }

    /**
     * Deletes only the file for this exact URL; entries for the same path with other query strings
     * stay.
     */
    public void invalidateCache(String url) {
        File cacheDir = getContext().getCacheDir();
        try {
            new File(cacheDir, SimpleMD5.MD5(url)).delete();
        } catch (Exception e) {
            getEvents().logError("Invalidate Cache", e);
        }
    }

    public JSONObject inviteUser(String number) {
        String token = Utils.getAccountToken(getContext());
        // Stops early on a null number or an empty token.
        if (number == null || Utils.isEmpty(token)) {
            return null;
        }

        try {
            final String url = getServer() + "/api/invite";
            final String postData = "number=" + URLEncoder.encode(number, "UTF-8");
            return getJSON(new URL(url), postData, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("Invite User", e);
        }
        return null;
    }

    /**
     * True only when status equals OK ignoring case; a null reply or any other status gives false.
     * A token_expired error also deletes the stored account token and shows the login error
     * notification, so later calls find no token and return early.
     */
    public boolean isOK(JSONObject json) {
        if (json == null) {
            return false;
        }
        try {
            String status = json.optString("status", "");
            if ("OK".equalsIgnoreCase(status)) {
                return true;
            }
            if ("token_expired".equals(json.opt("error_code"))) {
                getPreferenceUseCase().deleteSharedPreference("account_token");
                ((BelroNiaApplication) getContext().getApplicationContext()).getComponentRoot().getNotificationBaseUseCase().showLoginError();
            }
        } catch (Exception e) {
            // Uses the static GetEvents because this runs inside error handling, where the
            // instance getters may already be the cause of the failure.
            GetEvents().logError("isOK", e);
        }
        return false;
    }

    @Nullable
    public JSONObject loadStripePlans() {
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                Timber.e("Error sending channel timeout: Invalid Access Token");
                return null;
            }

            Boolean testMode = getRemoteUseCase().getBoolean("stripe_test_mode");
            String monthly = getRemoteUseCase().getString("stripe_plan_monthly");
            String yearly = getRemoteUseCase().getString("stripe_plan_yearly");
            final String url = getServer() + "/api/stripe/plan";
            String server = url + "?id=" + URLEncoder.encode(monthly, "UTF-8") + "&id="
                    + URLEncoder.encode(yearly, "UTF-8") + "&test=" + testMode;
            return getJSON(new URL(server), getAuthorizationHeader(accountToken));
        } catch (Exception e) {
            Timber.e(e, "Get Blocked list");
        }
        return null;
    }

    /**
     * The end argument is sent as the after parameter and numVoicemails as limit.
     */
    JSONObject loadVoicemailsBefore(long end, int numVoicemails) {

        final String token = Utils.getAccountToken(getContext());

        if (token == null) {
            Timber.i("Invalid account token");
            return null;
        }
        Timber.d("loadVoicemailsBefore(" + numVoicemails + ")");
        try {
            final String url = getServer() + "/api/voicemail/retrieve?" + "limit=" + numVoicemails + "&after=" + end;
            return getJSON(new URL(url), getAuthorizationHeader(token));
        } catch (Exception e) {
            Timber.e(e, "loadVoicemailsBefore error");
        }
        return null;
    }

    JSONObject loadVoicemailsBetween(long start, long end) {
        Timber.d("loadVoicemailsBetween()");

        final String token = Utils.getAccountToken(getContext());

        if (token == null) {
            Timber.i("Invalid account token");
            return null;
        }

        try {
            String url = getServer() + "/api/voicemail/retrieve?";
            // Formatted with Locale.US, so the two %d values always use ASCII digits with no
            // grouping.
            url = String.format(Locale.US, url + "from=%d&to=%d", start, end);

            return getJSON(new URL(url), getAuthorizationHeader(token));

        } catch (Exception e) {
            Timber.e(e, "loadVoicemailsBetween error");
        }
        return null;
    }

    JSONObject loadVoicemailsSince(long start, int numVoicemails) {


        final String token = Utils.getAccountToken(getContext());

        if (token == null) {
            Timber.i("Invalid account token");
            return null;
        }

        try {
            String url = getServer() + "/api/voicemail/retrieve?" + "limit=" + numVoicemails + "&since=" + start;
            return getJSON(new URL(url), getAuthorizationHeader(token));
        } catch (Exception e) {
            Timber.e(e, "loadVoicemailsSince error");
        }
        return null;

    }

    /**
     * A login_time preference within the last 1000 ms returns a too-soon response without a
     * request. Without a stored registration_id it returns a registration-needed response.
     * Otherwise it posts a protocol 2 JSON body describing app and device. Status OK here only
     * means the request was made: the JSON inside may still be null or an error reply.
     */
    JSONResponse login(String accessToken, UserLoginType loginType) {
        Timber.w("login()");
        Context context = getContext();

        long millis = System.currentTimeMillis();
        long prev = getPreferenceUseCase().getLongSharedPreference("login_time", 0L);
        if (prev > 0 && millis - prev < 1000) {
            Timber.w("login(): too soon");
            return new JSONResponse(null, "too soon", null);
        }
        try {
            // host is "true" on phones and "false" on tablets, sent as a string.
            String host = String.valueOf(!Utils.isTablet(context));
            String registration = getPreferenceUseCase().getSharedPreference("registration_id");
            if (registration != null && registration.length() > 0) {
                Timber.w("login(): continue because %s", registration);

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String carrier = "";
                String sim = "";
                String countryCode = "";

                if (telephonyManager != null) {
                    sim = telephonyManager.getSimOperatorName();
                    carrier = telephonyManager.getNetworkOperatorName();
                    // The operator names can be null, so they are replaced with "" before going
                    // into the JSON.
                    if (sim == null) {
                        sim = "";
                    }
                    if (carrier == null) {
                        carrier = "";
                    }
                    countryCode = telephonyManager.getSimCountryIso();
                }

                TimeZone defaultTz = TimeZone.getDefault();
                PackageInfo info = Utils.getPackageInfo(context);
                String appName = Utils.getApplicationName(context);

                String clientName = getPreferenceUseCase().getSharedPreference("client_name", "My Android");
                String sig = SignatureUtils.getAppSignature(context);
                String server = String.format("%s/api/account/login", getServer());

                JSONObject json = new JSONObject();
                json.put("protocol", "2");
                json.put("application", appName);
                json.put("version", "0.952");
                json.put("version_id", info.versionName);
                json.put("type", loginType.getServerCode());
                json.put("host", host);
                json.put("country", countryCode);
                json.put("tz", defaultTz.getID());
                json.put("signature", sig);

                JSONObject device = new JSONObject();
                device.put("type", "android");
                device.put("id", Utils.getDeviceId(context));
                device.put("registration", registration);
                device.put("device", Build.DEVICE);
                device.put("brand", Build.BRAND);
                device.put("manufacturer", Build.MANUFACTURER);
                device.put("model", Build.MODEL);
                device.put("name", clientName);
                device.put("operator", carrier);
                device.put("sim", sim);
                json.put("device", device);

                json.put("access_token", accessToken);
                Timber.d("calling login " + server);
                // toString(1) indents the JSON by one space; the call has no Authorization header
                // and uses a fixed 10000 ms timeout.
                final JSONObject result = getJSON(new URL(server),
                        json.toString(1).getBytes(StandardCharsets.UTF_8),
                        0,
                        "application/json;charset=utf-8",
                        null,
                        10000);

                return new JSONResponse(result, null, Status.OK.INSTANCE);

            } else {
                Timber.w("login(): gcm value needed first");
            }
            return new JSONResponse(null, "gcm registration needed", null);

        } catch (Exception e) {
            getEvents().logError("Login error", e);
            return new JSONResponse(null, e.getMessage(), null);

        }
    }

    /**
     * The registration id is read before the token check, and the finally block clears the cache
     * directory on every exit, including a missing token or a failed request.
     */
    JSONObject logout() {
        getEvents().logEvent(EventData.LOGOUT.INSTANCE);
        final String registration = getPreferenceUseCase().getSharedPreference("registration_id");

        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }
            final String url = getServer() + "/api/account/logout";
            final String postData = String.format((Locale) null,
                    "registration=%s&client_id=%s",
                    URLEncoder.encode(registration, "UTF-8"),
                    Utils.getDeviceId(getContext()));

            return getJSON(new URL(url), postData, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("Logout Error", e);
        } finally {
            deleteCache();
        }
        return null;
    }

    /**
     * Overwrites any earlier file for this URL with the gzip-compressed data. Closing the gzip
     * stream first writes its trailer; a file without it would fail to decompress in getCachedData
     * and be deleted there.
     */
    public void putCachedData(String url, byte[] data) {
        GZIPOutputStream os = null;
        FileOutputStream fos = null;
        File cacheDir = getContext().getCacheDir();
        try {
            File f = new File(cacheDir, SimpleMD5.MD5(url));
            fos = new FileOutputStream(f);
            os = new GZIPOutputStream(fos);
            os.write(data);

        } catch (Exception e) {
            getEvents().logError("PutCache", e);
        } finally {
            CloseUtils.closeQuietly(os);
            CloseUtils.closeQuietly(fos);
        }
    }

    public JSONObject qrCodeLogin(String qrCode) {
        long start = System.currentTimeMillis();

        String accountToken = Utils.getAccountToken(getContext());

        if (accountToken == null) {
            return null;
        }

        try {
            // The QR code goes into the path without encoding and is sent as an empty POST with
            // the account token.
            String url = getServer() + "/api/qrcode/login/" + qrCode;
            Timber.d("calling qr login" + url);
            return getJSON(new URL(url), "", getAuthorizationHeader(accountToken));

        } catch (Exception e) {
            Timber.e(e, "JSON response Error: ");
        } finally {
            long duration = System.currentTimeMillis() - start;
            Timber.i("Total upload time: " + duration);
        }
        return null;
    }

    @Nullable
    JSONObject readAllVoicemails() {
        try {
            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                Timber.e("Error setting  all voicemail read: Invalid Credentials");
                return null;
            }
            final String url = getServer() + "/api/voicemail/read/all";
            return getJSON(new URL(url), "", getAuthorizationHeader(token));

        } catch (Exception e) {
            Timber.e(e, "Voicemail Read");
        }
        return null;
    }

    /**
     * Returns isOK of the server reply. Only on success does it invalidate the cached retrieve
     * entry and mark the local database row read; a missing local row is skipped.
     */
    public boolean readVoicemail(String id) {
        try {

            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                Timber.e("Error setting voicemail read: Invalid Credentials");
                return false;
            }
            final String url = getServer() + "/api/voicemail/read/" + id;
            JSONObject json = getInstance().getJSON(new URL(url), "", getAuthorizationHeader(token));
            boolean result = isOK(json);
            if (result) {
                //Update Local
                BelroNiaSQLLiteOpenHelper open = BelroNiaApplication.getInstance(getContext()).getSqlLiteOpenHelper();
                getInstance().invalidateCache(getServer() + "/voicemail/retrieve");
                VoicemailItem voicemail = open.getVoicemailByNameId(id);
                if (voicemail != null) {
                    voicemail.setRead(true);
                    open.updateVoicemailToDatabase(voicemail);
                }
            }
            return result;
        } catch (Exception e) {
            Timber.e(e, "Voicemail Read");
        }
        return false;
    }

    JSONObject rejectVideoCall(String number, String idx) {
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/twilio/video/reject";
            String postData = "from=" + URLEncoder.encode(number, "UTF-8") + "&room=" + URLEncoder.encode(idx, "UTF-8");

            JSONObject json = getJSON(new URL(url), postData.getBytes("UTF-8"), 0, null, getAuthorizationHeader(token));

            if (!isOK(json)) {
                handleResponse(json);
            }

            return json;

        } catch (Exception e) {
            getEvents().logError("Twilio message", e);
            Timber.e(e, "twilio video call hangup Error");
        }
        return null;
    }

    /**
     * An OK reply also clears the local subscription flag through Utils.setSubscription.
     */
    public JSONObject removeSubscription(String orderId) {

        String token = Utils.getAccountToken(getContext());
        if (token == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/account/subscription/remove";
            String postData = "subscription_order=" + URLEncoder.encode(orderId, "UTF-8");

            JSONObject json = getJSON(new URL(url), postData, getAuthorizationHeader(token));
            if (isOK(json)) {
                Utils.setSubscription(getContext(), false);
            }
            return json;
        } catch (Exception e) {
            getEvents().logError("Remove Subscription", e);
        }
        return null;
    }

    /**
     * A missing token returns ACCOUNT_NOT_FOUND with no JSON, and exceptions return their message
     * with a null status. The query string is built in postData but sent as a GET URL, with ttl
     * from timeout and the encoded room when idx is given.
     */
    JSONResponse retrieveTwilioToken(int timeout, @Nullable String idx) {
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                return new JSONResponse(null, null, Status.ACCOUNT_NOT_FOUND.INSTANCE);
            }
            final String url = getServer() + "/api/twilio/token";
            String postData = url + "?&ttl=" + timeout;
            if (idx != null) {
                postData += "&room=" + URLEncoder.encode(idx, "UTF-8");
            }
            final JSONObject json = getJSON(new URL(postData), getAuthorizationHeader(accountToken));
            return new JSONResponse(json, null, Status.OK.INSTANCE);

        } catch (Exception e) {
            getEvents().logError("Twilio Token", e);
            return new JSONResponse(null, e.getMessage(), null);
        }
    }

    JSONObject ringingVideoCall(String number, String idx) {
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/twilio/video/ringing";
            String postData = "from=" + URLEncoder.encode(number, "UTF-8") + "&room=" + URLEncoder.encode(idx, "UTF-8");

            JSONObject json = getJSON(new URL(url), postData.getBytes("UTF-8"), 0, null, getAuthorizationHeader(token));

            if (!isOK(json)) {
                handleResponse(json);
            }

            return json;

        } catch (Exception e) {
            getEvents().logError("Twilio message", e);
            Timber.e(e, "twilio video call hangup Error: ");
        }
        return null;
    }

    /**
     * The language defaults to the device language-country pair and is not encoded. Call sid and
     * action become path segments, and text is added only when non-empty.
     */
    synchronized JSONObject screenCall(String callSid, String action, String text, String language) {
        try {

            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }

            String url = getServer() + "/api/twilio/screen/" + callSid + "/" + action;
            String postData = "lang=" + (Utils.isEmpty(language) ? Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() : language);
            if (!Utils.isEmpty(text)) {
                postData += "&text=" + URLEncoder.encode(text, "UTF-8");
            }

            return getJSON(new URL(url), postData, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("Call hold Error", e);
        }
        return null;
    }

    public JSONObject searchSpotifyTracks(String query, int page, int limit) {

        String authToken = Utils.getAccountToken(getContext());
        if (authToken == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/spotify/search?";
            // Page size, page and the encoded query are formatted into the URL, and the query is
            // the only value encoded.
            url = String.format((Locale) null, url + "limit=%d&page=%d&query=%s", limit, page, URLEncoder.encode(query, "UTF-8"));
            JSONObject json = getJSON(new URL(url), getAuthorizationHeader(authToken));
            if (json == null) {
                return null;
            }
            if (!isOK(json)) {
                handleResponse(json);
            }
            return json;

        } catch (Exception e) {
            getEvents().logError("Calls Before", e);
        }
        return null;
    }

    /**
     * Adds version "1" and the current time to the caller's message, then posts it as the encoded
     * message field. clientId is sent unencoded as key, together with the fixed timeout=500.
     */
    synchronized JSONObject sendMessage(String clientId, JSONObject message) {
        JSONObject json = null;
        Timber.i("Sending GCM message: %s", message);
        try {
            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                Timber.w("Invalid token");
                return null;
            }

            message.put("version", "1");
            message.put("time", System.currentTimeMillis());
            String url = getServer() + "/api/channel/send/host";
            String postData = String.format((Locale) null,
                    "message=%s&key=%s&timeout=500",
                    URLEncoder.encode(message.toString(1), "UTF-8"),
                    clientId);

            return getJSON(new URL(url), postData, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("Send Message", e);
        }
        return json;
    }

    /**
     * Returns the server's reply, or null without a token or on an error. An OK reply also dials
     * the number it names, if there is one.
     */
    synchronized JSONObject sendToConference(String conferenceName, String phoneNumber, Boolean musicOnly, String text, Boolean music) {
        Timber.i("Sending call to conf: " + conferenceName + ", " + phoneNumber);
        try {
            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }

            String url = getServer() + "/api/twilio/conference/" + conferenceName + "/" + phoneNumber;
            // musicOnly and music are unboxed through toString, so a null for either throws, and
            // the catch turns that into null.
            String postData = String.format((Locale) null,
                    "music_only=%s&music=%s",
                    musicOnly.toString(),
                    music.toString());

            if (!Utils.isEmpty(text)) {
                postData += "&code=" + URLEncoder.encode(text, "UTF-8");
            }

            JSONObject json = getJSON(new URL(url), postData, getAuthorizationHeader(token));
            if (isOK(json)) {
                String number = json.optString("number");
                if (!Utils.isEmpty(number)) {
                    // The returned number is dialed at once through the call use case, on the
                    // thread that made this request.
                    getComponentRoot().getCallUseCase().callNumber(number);
                }
            }
            return json;
        } catch (Exception e) {
            getEvents().logError("Send to conf Error", e);
        }
        return null;
    }

    @Nullable
    synchronized JSONObject sendToConferenceCustom(String conferenceName, String phoneNumber, String text, String url, Boolean music, String language) {
        Timber.i("Sending call to conf: " + conferenceName + ", " + phoneNumber);
        try {
            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }

            String serverUrl = getServer() + "/api/twilio/conference/" + conferenceName + "/" + phoneNumber;

            String postData = String.format((Locale) null,
                    "music_only=%s&text=%s&url=%s&&music=%s&lang=%s",
                    (!Utils.isEmpty(url)) ? "true" : "false",
                    URLEncoder.encode((text == null) ? "" : text, "UTF-8"),
                    URLEncoder.encode((url == null) ? "" : url, "UTF-8"),
                    music.toString(),
                    (language == null) ? "" : language
            );

            return getJSON(new URL(serverUrl), postData, getAuthorizationHeader(token));
        } catch (Exception e) {
            getEvents().logError("Send to conf Error", e);
        }
        return null;
    }

    /**
     * Delegates with male fixed to FALSE; this path sends text as code and has no language or
     * media URL.
     */
    JSONObject setCallAction(String callSid, String action, @Nullable String text, Boolean stream) {
        return setCallAction(callSid, action, text, Boolean.FALSE, stream);
    }

    @Nullable
    synchronized JSONObject setDefaultNumber(String number) {
        Timber.i("Setting default number: " + number);
        try {
            final String accountToken = Utils.getAccountToken(getContext());
            if (accountToken == null) {
                return null;
            }

            final String url = getServer() + "/api/account/number";
            final String postData = String.format((Locale) null,
                    "number=%s",
                    URLEncoder.encode(number, "UTF-8"));

            JSONObject json = getJSON(new URL(url), postData, getAuthorizationHeader(accountToken));
            if (json == null) {
                return null;
            }
            if (isOK(json)) {
                try {
                    List<NumberItem> list = BelroNiaApplication.getInstance(getContext()).getSqlLiteOpenHelper().readNumbersFromDatabase();
                    for (NumberItem item : list) {
                        if (item.getNumber().equals(number)) {
                            item.setDefaultNumber(true);
                            BelroNiaApplication.getInstance(getContext()).getSqlLiteOpenHelper().updateNumberToDatabase(item);
                            break;
                        }
                    }
                    Timber.i("Caller ID changed successfully");
                } catch (Exception e) {
                    Timber.e(e, "setDefaultNumber: Error updating number");
                }
            }
            return json;

        } catch (Exception e) {
            getEvents().logError("Caller Id", e);
        }
        return null;
    }

    /**
     * numberTo is converted to international form before encoding, and from is added only when
     * number is non-null.
     */
    JSONObject startVideoCall(String number, String numberTo, String idx) {
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/twilio/video/call";
            String postData = "to=" + URLEncoder.encode(Utils.getInternationalNumber(getContext(), numberTo), "UTF-8") + "&room=" + URLEncoder.encode(idx, "UTF-8");
            if (number != null) {
                postData += "&from=" + URLEncoder.encode(number, "UTF-8");
            }

            JSONObject json = getJSON(new URL(url), postData.getBytes("UTF-8"), 0, null, getAuthorizationHeader(token));

            if (!isOK(json)) {
                handleResponse(json);
            }

            return json;

        } catch (Exception e) {
            getEvents().logError("Twilio message", e);
            Timber.e(e, "twilio video call message Error");
        }
        return null;
    }

    /**
     * A second call while a test is running returns null at once. It requires a token and the
     * service turned on, then posts with a 10000 ms timeout. The finally block clears the guard on
     * every path, including the early returns.
     */
    JSONObject testVoicemail(String phoneNumber) {

        if (testingNumber.getAndSet(true)) {
            Timber.d("Testing Voicemail already in process");
            return null;
        }

        getEvents().logEvent("test_voicemail");
        try {

            final String token = Utils.getAccountToken(getContext());
            if (token == null) {
                Timber.e("Error testing voicemail: Invalid user credentials");
                return null;
            }

            if (!Utils.isServiceOn(getContext())) {
                return null;
            }

            // Builds the URL from the SERVER field as it stands, so it uses the base URL stored by
            // the last getServer call without reading remote config again.
            final String url = SERVER + "/api/twilio/voicemail/test";
            final String getData = String.format("number=%s", URLEncoder.encode(phoneNumber, "UTF-8"));
            JSONObject json = getJSON(new URL(url), getData, 0, 10000, getAuthorizationHeader(token));

            // Cache the test number and reset previous test results
            if (json != null) {
                // A reply with a test_number clears the three earlier test results and stores the
                // new number, so stale outcomes are not read against it.
                String testNumber = json.optString("test_number");
                if (!Utils.isEmpty(testNumber)) {
                    getPreferenceUseCase().deleteSharedPreferences(
                            "call_forwarding_test",
                            "voicemail_test_successful",
                            "test_call_auto_decline");
                    getPreferenceUseCase().setSharedPreference("test_number", testNumber);
                }
            }
            // The forwarding-test flag is set to false after any reply, and also in the catch
            // block on failure.
            getPreferenceUseCase().setSharedPreference("call_forwarding_test", false);

            return json;
        } catch (Exception e) {
            getEvents().logEvent("test_voicemail_failed");
            Timber.e(e, "Error testing voicemail");
            getPreferenceUseCase().setSharedPreference("call_forwarding_test", false);

        } finally {
            testingNumber.set(false);
        }
        return null;
    }

    /**
     * Cached for 30 days (1000L*60*60*24*30 = 2,592,000,000 ms). The stored bytes are parsed
     * first; if that yields no JSON, getCachedJSON checks the cache and then downloads. A non-OK
     * result is removed from the cache and null returned, so error replies are not served again.
     */
    synchronized JSONObject twilioLookupNumber(String number) {
        Timber.i("lookup Twilio  " + number);
        try {
            JSONObject json;

            String token = Utils.getAccountToken(getContext());
            if (token == null) {
                return null;
            }

            String url = getServer() + "/api/twilio/lookup/" + number;

            byte[] cache = getCachedData(url, 1000L * 60 * 60 * 24 * 30);
            json = JSONUtils.getJSON(cache);

            if (json == null) {
                json = getCachedJSON(url, 1000L * 60 * 60 * 24 * 30, getAuthorizationHeader(token));
            }
            boolean valid = isOK(json);
            if (!valid) {
                invalidateCache(url);
                return null;
            }
            return json;
        } catch (Exception e) {
            getEvents().logError("twilio lookup Number", e);
        }
        return null;
    }

    /**
     * An empty or null registration falls back to the stored registration_id; if both are empty,
     * nothing is sent.
     */
    public JSONObject updateGCMRegistration(String registration) {
        long now = System.currentTimeMillis();
        Context context = getContext();
        try {
            String token = Utils.getAccountToken(context);
            if (token == null) {
                return null;
            }

            if (registration == null || registration.isEmpty()) {
                registration = getPreferenceUseCase().getSharedPreference("registration_id");
                if (registration == null || registration.isEmpty()) {
                    Timber.tag(TAG).w("Invalid registration, id");
                    return null;
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = "";
            String sim = "";

            if (telephonyManager != null) {
                sim = telephonyManager.getSimOperatorName();
                carrier = telephonyManager.getNetworkOperatorName();
                if (sim == null) {
                    sim = "";
                }
                if (carrier == null) {
                    carrier = "";
                }

            }

            String clientName = getPreferenceUseCase().getSharedPreference("client_name", "My Android");
            String url = String.format("%s/api/account/device/update", getServer());
            PackageInfo info = Utils.getPackageInfo(context);
            // "0.952" is a fixed version string also used by login, while version_id carries the
            // package versionName unencoded. The names and registration are encoded.
            String postData = String.format("registration=%s&client_id=%s&name=%s&version=%s&version_id=%s&operator=%s&sim=%s&client_type=android",
                    URLEncoder.encode(registration, "UTF-8"),
                    Utils.getDeviceId(getContext()),
                    URLEncoder.encode(clientName, "UTF-8"),
                    "0.952",
                    info.versionName,
                    URLEncoder.encode(carrier, "UTF-8"),
                    URLEncoder.encode(sim, "UTF-8")
            );

            getEvents().logEvent("update_gcm_registration");
            return getJSON(new URL(url), postData, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("Update Client Error", e);

        } finally {
            long duration = System.currentTimeMillis() - now;
            Timber.i("Total upload time: " + duration);
        }
        return null;
    }

    /**
     * An empty language defaults to the device language-country pair, so the language parameter is
     * always sent.
     */
    JSONObject updateGreetingText(String text, @Nullable String number, @Nullable String language) {

        final String accountToken = Utils.getAccountToken(getContext());
        if (Utils.isEmpty(accountToken)) {
            return null;
        }

        if (Utils.isEmpty(language)) {
            language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        }
        try {
            String server = getServer() + "/api/account/greeting";

            String params = "text=" + URLEncoder.encode(text, "UTF-8");
            if (!Utils.isEmpty(number)) {
                params += "&number=" + URLEncoder.encode(number, "UTF-8");
            }
            if (!Utils.isEmpty(language)) {
                params += "&language=" + URLEncoder.encode(language, "UTF-8");
            }

            return getJSON(new URL(server), params, getAuthorizationHeader(accountToken));
        } catch (Exception e) {
            getEvents().logError("Greeting text ERROR", e);
        }
        return null;
    }

    JSONObject updateGreetingUrl(String url, @Nullable String number) {

        final String accountToken = Utils.getAccountToken(getContext());
        if (Utils.isEmpty(accountToken)) {
            return null;
        }

        try {
            String server = getServer() + "/api/account/greeting";

            String params = "url=" + URLEncoder.encode(url, "UTF-8");
            if (!Utils.isEmpty(number)) {
                params += "&number=" + URLEncoder.encode(number, "UTF-8");
            }

            return getJSON(new URL(server), params, getAuthorizationHeader(accountToken));
        } catch (Exception e) {
            getEvents().logError("Greeting url ERROR", e);
        }
        return null;
    }

    /**
     * Posts the given JSON as the body. On an OK reply the returned settings replace those in
     * CURRENT_SESSION, which is what getAccountSetting reads.
     */
    public JSONObject updateSettings(JSONObject data) {
        String token = Utils.getAccountToken(getContext());

        if (token == null) {
            return null;
        }

        try {
            String url = getServer() + "/api/account/settings";
            JSONObject json = getJSON(new URL(url), data.toString().getBytes("UTF-8"), 0, "application/json", getAuthorizationHeader(token));

            if (!isOK(json)) {
                handleResponse(json);
            } else if( CURRENT_SESSION != null && json.has("settings") ) {
                CURRENT_SESSION.put("settings", json.get("settings"));
            }

            return json;
        } catch (Exception e) {
            getEvents().logError("Update Settings", e);
        }
        return null;
    }

    /**
     * source is sent as subscription_number, while subscription_source is always google_play. An
     * OK reply sets the local subscription flag.
     */
    public JSONObject updateSubscription(String subscription, String orderId, String receipt, long expiration, String source) {
        String token = Utils.getAccountToken(getContext());
        if (token == null) {
            return null;
        }
        try {
            String url = getServer() + "/api/account/subscription/update";
            String postData = String.format((Locale) null,
                    "subscription_type=%s&subscription_order=%s&subscription_token=%s&subscription_time=%d&subscription_number=%s&subscription_source=google_play",
                    URLEncoder.encode(subscription, "UTF-8"),
                    URLEncoder.encode(orderId, "UTF-8"),
                    URLEncoder.encode(receipt, "UTF-8"),
                    expiration,
                    URLEncoder.encode(source == null ? "" : source, "UTF-8"));

            JSONObject json = getJSON(new URL(url), postData, getAuthorizationHeader(token));
            if (isOK(json)) {
                Utils.setSubscription(getContext(), true);
            }
            return json;
        } catch (Exception e) {
            getEvents().logError("Update Subscription", e);
        }
        return null;
    }

    /**
     * A GET with the number converted to international form and encoded; requestId is inserted
     * without encoding.
     */
    JSONObject verifyNumberSMS(String number, String requestId) {
        Timber.i("Verifying SMS number");

        getEvents().logEvent("start_sms_verification");
        try {

            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                Timber.e("Error verifying number via sms: Invalid Access Token");
                return null;
            }
            number = Utils.getInternationalNumber(getContext(), number);
            final String url = String.format((Locale) null,
                    "%s/api/account/verify/sms?number=%s&request_id=%s",
                    getServer(),
                    URLEncoder.encode(number, "UTF-8"),
                    requestId);

            return getJSON(new URL(url), getAuthorizationHeader(accessToken));

        } catch (Exception e) {
            Timber.e(e, "Verification code");
        }
        return null;
    }

    JSONObject verifySMSCode(String verificationCode, String requestId) {
        Timber.i("Verifying SMS code");
        getEvents().logEvent("sms_code_verification");
        try {
            final String accessToken = Utils.getAccountToken(getContext());
            if (accessToken == null) {
                Timber.e("Error verifying code: Invalid Access Token");
                return null;
            }
            final String url = getServer() + "/api/account/verify/sms";
            final String postData = String.format((Locale) null,
                    "code=%s&request_id=%s",
                    URLEncoder.encode(verificationCode, "UTF-8"),
                    URLEncoder.encode(requestId, "UTF-8"));

            return getJSON(new URL(url), postData, getAuthorizationHeader(accessToken));
        } catch (Exception e) {
            Timber.e(e, "Verification code error");
        }
        return null;
    }

    /**
     * Cache-first download: a fresh, non-empty cache entry is returned as is. Otherwise it does a
     * GET with a 3000 ms timeout and stores only non-empty results, so null error replies are
     * never cached, though a 200 reply with an error body is.
     */
    private byte[] getCachedUrl(@NonNull String url, long ttl, Map<String, String> headers) throws IOException {
        byte[] cache = getCachedData(url, ttl);
        if (cache == null || cache.length <= 0) {
            cache = getUrl(new URL(url), null, 0, null, null, 3000, headers);
            if (cache != null && cache.length > 0) {
                putCachedData(url, cache);
            }
        }
        return cache;
    }

    /**
     * counter is the current time in ms, which makes every request body different even when the
     * action repeats. allowStream is unboxed, so null throws and the catch returns null.
     */
    private JSONObject setCallAction(String callSid, String action, @Nullable String text, @NonNull Boolean male, Boolean allowStream) {
        String token = Utils.getAccountToken(getContext());
        if (Utils.isEmpty(action) || Utils.isEmpty(token)) {
            return null;
        }
        try {
            String url = getServer() + "/api/twilio/call/action/" + callSid;
            String postData = String.format((Locale) null,
                    "action=%s&code=%s&male=%s&counter=%d",
                    URLEncoder.encode(action, "UTF-8"),
                    URLEncoder.encode((text == null ? "" : text), "UTF-8"),
                    male,
                    System.currentTimeMillis());

            if (allowStream) {
                postData += "&stream=true";
                Timber.d("AUDIO STREAM true");
            }

            return getJSON(new URL(url), postData, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("CALL ACTION ERROR", e);

        }
        return null;
    }

    /**
     * male null is sent as an empty value. The three Boolean flags are unboxed, so a null in any
     * of them throws and the catch turns it into null; each true flag appends its parameter.
     */
    JSONObject setCallAction(String callSid, String action, @Nullable String text,
                             @Nullable String language,
                             @Nullable String mediaUrl, @Nullable Boolean male,
                             Boolean allowStream,
                             Boolean allowAutoPilot,
                             Boolean recordCalls) {

        Timber.d("setCallAction(" + callSid + ", " + action + ", " + text + ", " + language + ", " + mediaUrl);

        final String token = Utils.getAccountToken(getContext());
        if (Utils.isEmpty(action) || Utils.isEmpty(token)) {
            return null;
        }
        try {
            String url = getServer() + "/api/twilio/call/action/" + callSid;
            String params = String.format((Locale) null,
                    "action=%s&text=%s&language=%s&url=%s&male=%s&counter=%d",
                    URLEncoder.encode(action, "UTF-8"),
                    URLEncoder.encode((text == null ? "" : text), "UTF-8"),
                    URLEncoder.encode((language == null ? "" : language), "UTF-8"),
                    URLEncoder.encode((mediaUrl == null ? "" : mediaUrl), "UTF-8"),
                    (male != null) ? String.valueOf(male) : "",
                    System.currentTimeMillis());

            if (allowStream) {
                params += "&stream=true";
                Timber.d("AUDIO STREAM true");
            }

            if (allowAutoPilot) {
                params += "&auto_pilot=true";
                Timber.d("AUTO PILOT true");
            }

            if (recordCalls) {
                params += "&record=true";
                Timber.d("RECORD CALLS true");
            }

            return getJSON(new URL(url), params, getAuthorizationHeader(token));

        } catch (Exception e) {
            getEvents().logError("CALL ACTION ERROR", e);
        }
        return null;
    }

    /**
     * No headers, no retries yet and the remote-config timeout; a null body makes it a GET.
     */
    public JSONObject getJSON(URL url, String data) throws IOException {
        return getJSON(url, data, 0);
    }

    public byte[] getUrl(URL url, String params) throws IOException {
        return getUrl(url, params, 0);
    }

    private JSONObject getJSON(URL url, String data, Map<String, String> headers) throws IOException {
        return getJSON(url, data, 0, headers);
    }

    public byte[] getUrl(URL url, String params, int retries) throws IOException {
        return getUrl(url, params, retries, null);
    }

    /**
     * A null body makes getUrl send a GET, and "" becomes an empty byte array, which makes it a
     * POST with no payload.
     */
    private JSONObject getJSON(URL url, String data, int retries) throws IOException {
        return getJSON(url, data == null ? null : data.getBytes("UTF-8"), retries, null, null, getConnectionTimeout(), null);
    }

    private JSONObject getJSON(URL url, String data, int retries, Map<String, String> headers) throws IOException {
        return getJSON(url, data == null ? null : data.getBytes("UTF-8"), retries, null, null, getConnectionTimeout(), headers);
    }

    /**
     * Sets the form content type and a caller-chosen timeout explicitly instead of relying on
     * getUrl's default.
     */
    private JSONObject getJSON(URL url, String data, int retries, int connectionTimeout, Map<String, String> headers) throws IOException {
        return getJSON(url, data == null ? null : data.getBytes("UTF-8"), retries,
                "application/x-www-form-urlencoded; charset=UTF-8", null, connectionTimeout, headers);
    }

    private byte[] getUrl(URL url, String params, int retries, UrlDataListener listener) throws IOException {
        return getUrl(url, params == null ? null : params.getBytes(StandardCharsets.UTF_8), retries, listener);
    }

    private byte[] getUrl(URL url, byte[] params, int retries, UrlDataListener listener) {
        return getUrl(url, params, retries, "application/x-www-form-urlencoded; charset=UTF-8", listener);
    }

    private JSONObject getJSON(URL url, byte[] data, int retries, String mimeType, UrlDataListener listener) {
        return getJSON(url, data, retries, mimeType, listener, getConnectionTimeout());
    }

    private byte[] getUrl(URL url, byte[] params, int retries, String mimeType, UrlDataListener listener) {
        return getUrl(url, params, retries, mimeType, listener, getConnectionTimeout());
    }

    private byte[] getUrl(URL url, byte[] params, int retries, String mimeType, UrlDataListener listener, int connectionTimeout) {
        return getUrl(url, params, retries, mimeType, listener, connectionTimeout, null);
    }

    /**
     * Makes one request and classifies the response. 5xx, 400, 401 and 404 give null at once; 301
     * and 302 follow Location; 200 returns the body. Other codes and I/O errors retry after a
     * short pause. retries counts both redirects and retries, and at most 2 is allowed before
     * giving up.
     */
    private byte[] getUrl(URL url, byte[] params, int retries, String type, UrlDataListener listener, int connectionTimeout, Map<String, String> headers) {

        HttpURLConnection con;
        int responseCode;

        try {

            Timber.d("getUrl() loading url %s", url.toString());

            // The connection is wrapped by Firebase Performance so each request is traced.
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            if (connectionTimeout >= 500) {
                con.setConnectTimeout(connectionTimeout);
                con.setReadTimeout(connectionTimeout);
            }

            if (headers != null && !headers.isEmpty()) {
                if (Utils.isEmulator()) {
                    Timber.d("getUrl(): url headers " + headers.keySet());
                }
                for (String header : headers.keySet()) {
                    con.setRequestProperty(header, headers.get(header));
                }
            }

            // Any non-null body, even an empty one, switches to POST and sets a Content-Type,
            // defaulting to the form type when type is null.
            if (params != null) {
                con.setRequestMethod("POST");
                if (type != null) {
                    con.setRequestProperty("Content-Type", type);
                } else {
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                }
                if (params.length > 0) {
                    // Output is enabled and written only for a non-empty body; the logged copy is
                    // cut to 1024 characters.
                    con.setDoOutput(true);
                    final OutputStream outputStream = con.getOutputStream();
                    outputStream.write(params);
                    outputStream.close();
                    Timber.d("getUrl data: %s", Utils.trimString(new String(params, StandardCharsets.UTF_8), 1024));
                }
            }

            // HttpURLConnection does not follow redirects that switch protocol, so 301 and 302
            // replies can still arrive and are handled below.
            con.setInstanceFollowRedirects(true);

            con.connect();

            responseCode = con.getResponseCode();

            Timber.d("getUrl() Response code " + responseCode + ", " + url);

            // Server errors return null at once without a retry.
            if (responseCode >= 500) {
                return null; // Server errors return no data
            }

            byte[] data = null;

            switch (responseCode) {

                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:

                    // Starting from 0, each redirect adds one, so the fourth redirect in a row
                    // (retries 3) stops with null.
                    if (retries > 2) {
                        Timber.e("too many redirects");
                        return null;
                    }

                    final String newUrl = con.getHeaderField("Location");
                    if (newUrl != null && newUrl.length() > 0) {
                        // A relative Location makes new URL throw MalformedURLException, an
                        // IOException, so the catch below retries the original URL instead.
                        final URL location = new URL(newUrl);
                        // The follow-up request keeps the original headers, content type and
                        // timeout.
                        return getUrl(location, params, retries + 1, type, listener, connectionTimeout, headers);
                    }
                    return null;

                case HttpURLConnection.HTTP_OK:

                    final InputStream in = con.getInputStream();
                    if (listener != null) {
                        // The listener gets the declared length and the running total after each
                        // 2048-byte chunk.
                        int length = con.getContentLength();
                        ByteArrayOutputStream bs = new ByteArrayOutputStream(length);
                        byte[] buffer = new byte[1024 * 2];
                        int read;
                        int total = 0;
                        while ((read = in.read(buffer)) > 0) {
                            bs.write(buffer, 0, read);
                            total += read;
                            listener.onData(length, total);
                        }
                        in.close();
                        data = bs.toByteArray();
                        bs.close();
                    } else {
                        data = FileUtils.getStreamData(in);
                    }
                    break;

                // Client errors that say the request itself is bad return null without retrying.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return null;

                default:
                    // Any other status, such as 204 or 403, throws SocketException, an
                    // IOException, so it is retried like a network error. A 403 from retries 0 is
                    // tried four times in all before null.
                    throw new SocketException(con.getResponseMessage());
            }
            return data;

        } catch (IOException e) {

            // Once retries passes 2, the error is logged and null returned, without another pause.
            if (retries > 2) {
                Timber.e(e, "IO exception");
                return null;
            }
            Timber.e(e, "Socket Error: ");

            Timber.w("Retrying url: %s", url);

            try {
                // Sleeps 100 to 599 ms before the next try; an interrupt ends the retries with
                // null.
                final int pause = 100 + random.nextInt(500);
                Thread.sleep(pause);
            } catch (InterruptedException ignored) {
                return null;
            }
            return getUrl(url, params, retries + 1, type, listener, connectionTimeout, headers);

        } catch (Exception e) {
            Timber.e(e, "JSON response Error: ");
            return null;
        }
    }

    private JSONObject getJSON(URL url, byte[] data, int retries, String type, Map<String, String> headers) {
        return getJSON(url, data, retries, type, null, headers);
    }

    private JSONObject getJSON(URL url, byte[] data, int retries, String type, UrlDataListener listener, int connectionTimeout) {
        return getJSON(url, data, retries, type, listener, connectionTimeout, null);
    }

    private JSONObject getJSON(URL url, byte[] data, int retries, String type, UrlDataListener listener, Map<String, String> headers) {
        return getJSON(url, data, retries, type, listener, getConnectionTimeout(), headers);
    }

    /**
     * Bottom of the getJSON chain: fetches the bytes, logs the body at verbose level and parses
     * it. Every exception, parse errors included, is logged with the URL and turned into null.
     */
    private JSONObject getJSON(URL url, byte[] data, int retries, String type, UrlDataListener listener, int connectionTimeout, Map<String, String> headers) {
        try {
            byte[] output = getUrl(url, data, retries, type, listener, connectionTimeout, headers);
            if (output != null) {
                Timber.v("JSON response: %s", new String(output, StandardCharsets.UTF_8));
            } else {
                Timber.v("JSON response: null");
            }
            return getJSON(output);

        } catch (Exception e) {
            Timber.e(e, "Error loading json: %s", url);
        }
        return null;
    }

    /**
     * A null or empty body gives null. The top-level value is cast to JSONObject, so a reply whose
     * top level is an array or string throws; the getJSON above turns that into null, while
     * getCachedJSON passes the exception on.
     */
    private JSONObject getJSON(byte[] output) throws JSONException {
        JSONObject json = null;

        if (output != null && output.length > 0) {
            String data = new String(output);
            json = (JSONObject) new JSONTokener(data).nextValue();
        }

        return json;
    }

}
