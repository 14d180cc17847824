/*
 * Static helpers for an Android calling app: phone-number parsing and formatting with
 * libphonenumber, a shared scheduled thread pool that falls back to plain threads, short UI
 * sounds, intents for contacts, SMS, web pages, the store and launcher shortcuts, device and
 * network checks, and account values read through the application's preference use case. The
 * number path starts in the public Context overloads, which take the network country as the
 * default region and hand off to string-only overloads; these check an in-memory cache before
 * parsing. soundPool and threadPool are only assigned in init, so sound playback and pool
 * scheduling depend on init having run first. reset and resetAndRestart tear down the stored state
 * that the other helpers read.
 */
package com.belronia.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.annotation.UiThread;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.common.anim.AnimationUtils;
import com.belronia.android.data.NumberItem;
import com.belronia.android.device.dialer.TelephonyUseCase;
import com.belronia.android.party.events.EventData;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.BelroNiaService;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.ui.WebActivity;
import com.belronia.android.ui.main.BelroNiaMainActivity;
import com.belronia.android.voicemail.provider.VoicemailProviderHelpers;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONObject;

import timber.log.Timber;

public class Utils {

    /**
     * Shared libphonenumber instance used for every parse, validity check and format in this
     * class.
     */
    public static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * Looked up by isInvalidNumber with exact string equality, so a number only matches when
     * written exactly as listed, including the leading '+'.
     */
    private static final List<String> INVALID_NUMBERS = Arrays.asList("+7378742833", "+2562533", "+8656696", "+266696687");
    /**
     * Counter behind getNewIntentId; it starts at 0, so the first id handed out is 1, and the
     * atomic increment gives concurrent callers distinct values.
     */
    private static final AtomicInteger PENDING_NOTIFICATION_ID = new AtomicInteger();

    /**
     * Subject name that isDebug compares against each signing certificate of the installed
     * package.
     */
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    /**
     * Cache for getPrettyNumber, keyed by phone, region and international flag joined as text;
     * nothing here removes entries.
     */
    private static final Map<String, String> PRETTY_NUMBERS = new ArrayMap<>();
    /**
     * Cache for the E.164 results of getInternationalNumber, keyed by phone plus region text.
     */
    private static final Map<String, String> INTERNATIONAL_NUMBERS = new ConcurrentHashMap<>();

    /**
     * SoundPool sample ids filled by init. Each index is the reference passed to playSound: 0
     * beep, 1 end, 2 error, 3 incoming, 4 sonar, 5 start, 6 received.
     */
    private static final int[] SOUNDS = new int[7];
    /**
     * Assigned only in init; playSound uses it without a null check, and any failure there is
     * caught and logged.
     */
    private static SoundPool soundPool;
    /**
     * Replaced every time initThreads runs, including from inside the rejection handler, so
     * callers should not keep a reference to it.
     */
    private static ScheduledThreadPoolExecutor threadPool;
    /**
     * Counts rejections since the last initThreads. The first rejection runs the task on a plain
     * thread; the next one rebuilds the pool.
     */
    private static int threadsRejected = 0;
    /**
     * Only stopAlarm reads and clears this field here.
     */
    private static Ringtone ringtone;

    /**
     * Rebuilds the three dynamic launcher shortcuts. Each one opens the main activity with a
     * boolean extra naming the section, and the shortcut ids "phone", "voicemails" and "calls"
     * identify them to the system.
     */
    public static void addAppShorcuts(Context context) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            // Clearing first means shortcuts from an earlier run never remain beside the new set.
            shortcutManager.removeAllDynamicShortcuts();
            Intent callActivity = new Intent(Intent.ACTION_VIEW, null, context.getApplicationContext(), getMainActivityClass(context));
            callActivity.putExtra("phone", true);
            ShortcutInfo callShortcut = new ShortcutInfo.Builder(context.getApplicationContext(), "phone")
                    .setShortLabel(context.getString(R.string.phone))
                    .setIcon(Icon.createWithResource(context, R.drawable.shortcut_phone))
                    .setIntent(callActivity)
                    .build();
            Intent mailActivity = new Intent(Intent.ACTION_VIEW, null, context.getApplicationContext(), getMainActivityClass(context));
            mailActivity.putExtra("voicemail", true);
            ShortcutInfo voicemailShortcut = new ShortcutInfo.Builder(context.getApplicationContext(), "voicemails")
                    .setShortLabel(context.getString(R.string.voicemails))
                    .setIcon(Icon.createWithResource(context, R.drawable.shortcut_voicemails))
                    .setIntent(mailActivity)
                    .build();
            Intent logActivity = new Intent(Intent.ACTION_VIEW, null, context.getApplicationContext(), getMainActivityClass(context));
            logActivity.putExtra("call_log", true);
            ShortcutInfo logShortcut = new ShortcutInfo.Builder(context.getApplicationContext(), "calls")
                    .setShortLabel(context.getString(R.string.call_log))
                    .setIcon(Icon.createWithResource(context, R.drawable.shortcut_call_log))
                    .setIntent(logActivity)
                    .build();

            // setDynamicShortcuts replaces the whole published set with exactly these three.
            shortcutManager.setDynamicShortcuts(Arrays.asList(callShortcut, voicemailShortcut, logShortcut));
        }
        // Set shortcuts done
        ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase().setSharedPreference("shortcuts_version", 3L);
    }

    /**
     * Opens the system insert-contact screen prefilled with the number in national display format
     * and, when the client's cache knows one, a name; each extra is added only when non-empty.
     */
    public static void addToContacts(Activity context, String number) {
        String name = BelroNiaClient.getInstance().cachedLookupNumber(number);
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (!isEmpty(number)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, getPrettyNumber(context, number));
        }
        if (!isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        AnimationUtils.openActivityFromView(context, null, intent);
    }

    /**
     * capitalizeFully lowercases the whole string, then uppercases the first letter after each
     * listed delimiter: "o'BRIEN-smith" becomes "O'Brien-Smith". Null or empty input is returned
     * unchanged.
     */
    public static String capitalize(final String str) {
        if (isEmpty(str)) {
            return str;
        }
        final char[] delimiters = {' ', '.', '\'', '(', ')', '[', ']', '"', ',', '-'};

        return WordUtils.capitalizeFully(str, delimiters);
    }

    /**
     * Returns false and shows a long snackbar with a Login action when no account token is stored;
     * callers should stop their action on false.
     */
    public static boolean checkAccountToken(final Activity activity) {
        if (getAccountToken(activity) == null) {
            UI.showSnackLong(activity, activity.getString(R.string.not_authenticated), "Login", view -> UI.startLogin(activity, true, false));
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive substring test that scans start positions from the last possible one down
     * to 0. A cheap first-character check runs before the full regionMatches. Example: "Hello
     * World" with "wor" starts at 8, and at 6 'W' matches and the region matches, giving true. A
     * word longer than the paragraph makes the start negative, so the result is false. Both
     * arguments must be non-null.
     */
    public static boolean containsIgnoreCase(String paragraph, String word) {
        int segmentLength = word.length();

        // an empty word is always contained
        if (segmentLength == 0) {
            return true;
        }

        // get the first character and convert it to lower case and upper case
        char firstCharLower = Character.toLowerCase(word.charAt(0));
        char firstCharUpper = Character.toUpperCase(word.charAt(0));

        // compute the last possible index to look for a match in the paragraph text
        for (int i = paragraph.length() - segmentLength; 0 <= i; i--) {
            char chair = paragraph.charAt(i);

            // at the very least, we're looking for the first character to be the same
            if (chair == firstCharLower || chair == firstCharUpper) {
                // check if the word is accessible in its entirety without overflow
                if (paragraph.regionMatches(true, i, word, 0, segmentLength)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Multiplies by the screen density and truncates rather than rounds: at density 2.75, 10 dp
     * gives 27.5 and returns 27.
     */
    public static int convertDpToPixel(Context context, int size) {
        return Float.valueOf(context.getResources().getDisplayMetrics().density * size).intValue();
    }

    /**
     * Trims, splits on single spaces and keeps the first token: "  Ann Lee " gives "Ann". Null or
     * empty input gives "".
     */
    public static String firstName(String name) {
        if (isEmpty(name)) return "";
        return name.trim().split(" ")[0];
    }

    /**
     * Returns null until an account id has been stored; hasAccount relies on that same null.
     */
    public static String getAccountId(final Context context) {
        PreferenceUseCase preferenceUseCase = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase();
        return preferenceUseCase.getSharedPreference("account_id");
    }

    /**
     * A null token means not logged in; checkAccountToken uses that null to prompt for login.
     */
    public static String getAccountToken(final Context context) {
        PreferenceUseCase preferenceUseCase = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase();
        return preferenceUseCase.getSharedPreference("account_token");
    }

    /**
     * Reads a string from the application's manifest meta-data. Returns null when there is no
     * meta-data bundle, when the key is missing, or when the package lookup fails.
     */
    public static String getApplicationName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if (bundle != null) {
                return bundle.getString("com.belronia.android.name");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "getApplicationName error");
        }
        return null;
    }

    /**
     * Parses with no default region, so only numbers carrying a '+' country prefix resolve; parse
     * failures give null.
     */
    public static String getCountryCodeFromNumber(String phone) {
        return getCountryCodeFromNumber(phone, null);
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same id
     * until preferences are cleared by reset.
     */
    public static String getDeviceId(final Context context) {
        PreferenceUseCase preferenceUseCase = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase();
        String key = preferenceUseCase.getSharedPreference("device_id");
        if (key == null) {
            key = UUID.randomUUID().toString();
            preferenceUseCase.setSharedPreference("device_id", key);
        }
        return key;
    }

    private static EventsUseCase getEvents(Context context) {
        return ((BelroNiaApplication) context.getApplicationContext()).getEvents();
    }

    /**
     * Any exception from the lookup returns the input unchanged. Null or empty input, or a null
     * context, still comes back as null from the delegate.
     */
    public static String getInternationalNumber(Context context, String number) {
        try {
            return getInternationalNumber(context, number, false);
        } catch (Exception e) {
            return number;
        }
    }

    public static Class<BelroNiaMainActivity> getMainActivityClass(Context context) {
        return BelroNiaMainActivity.class;
    }

    /**
     * Gives a new id on each call for pending intents and notifications, unique for the life of
     * the process.
     */
    public static int getNewIntentId() {
        return PENDING_NOTIFICATION_ID.incrementAndGet();
    }

    /**
     * Never returns null: if the package lookup fails, a placeholder with versionName "unknown"
     * and versionCode -1 is returned.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            packageInfo = new PackageInfo();
            packageInfo.versionName = "unknown";
            packageInfo.versionCode = -1;
        }
        return packageInfo;
    }

    public static String getPrettyNumber(Context context, String phone) {
        return getPrettyNumber(context, phone, false);
    }

    /**
     * Formats in international style only when the number's country differs from the network
     * country. It parses with no region, so a number without '+' can only come back unchanged.
     * Example: network "US" and "+442071234567" give the foreign case and "+44 20 7123 4567".
     */
    public static String getPrettyNumber2(Context context, String phone) {
        return getPrettyNumber(phone, null, isForeignNumber(context, phone));
    }

    /**
     * Ends the current call. Returns true when the end request was issued and false on a null
     * context, a missing permission or a failure.
     */
    public static boolean hangupCall(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // TelecomManager.endCall requires ANSWER_PHONE_CALLS; without it this branch returns
            // false and never tries the reflective route.
            if (telecomManager != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                telecomManager.endCall();
                return true;
            }
            return false;
        }

        // older versions: end the call through the hidden ITelephony interface
        try {
            Class c = Class.forName("com.android.internal.telephony.ITelephony");
            Class[] internalClasses = c.getClasses();
            // The first nested class of ITelephony is taken as the one that offers
            // asInterface(IBinder), which turns the raw phone-service binder into a callable
            // interface.
            Class iTelephonyClass = internalClasses[0];
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Class serviceManagerNativeClass = Class.forName("android.os.ServiceManagerNative");
            Method getService =
                    serviceManagerClass.getMethod("getService", String.class);
            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod(
                    "asInterface", IBinder.class);
            // A local Binder with a null interface, attached under a placeholder descriptor, is
            // passed to ServiceManagerNative.asInterface to get an object for the getService call.
            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");
            Object serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            // getService is static on ServiceManager, so reflection ignores the receiver object
            // passed here; the call returns the binder registered under "phone".
            IBinder retbinder = (IBinder) getService.invoke(
                    serviceManagerObject, "phone");
            Method serviceMethod = iTelephonyClass.getMethod(
                    "asInterface", IBinder.class);

            Object iTelephonyObject = serviceMethod.invoke(null, retbinder);
            Method endCall = c.getMethod("endCall");

            endCall.invoke(iTelephonyObject);
            return true;
        } catch (Throwable t) {
            Timber.e(t, "endCall");
            getEvents(context).logEvent(new EventData.HANGUP_ERROR(Build.DEVICE, Build.MODEL, Build.MANUFACTURER, Build.BRAND));
            return false;
        }
    }

    /**
     * Checks only that an account id exists, not that a token is present.
     */
    public static boolean hasAccount(PreferenceUseCase preferenceUseCase) {
        return preferenceUseCase.getSharedPreference("account_id") != null;
    }

    public static boolean hasPermissionGranted(Context context, String permission) {
        if (context == null) {
            return false;
        }

        int check = ContextCompat.checkSelfPermission(context, permission);
        return (check == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runs the session check first, then the preference flag, then the database scan.
     */
    public static boolean hasVoicemailGreeting(Context context) {
        return hasVoicemailGreeting(context, false);
    }

    /**
     * Must run once at startup, before any sound or pool call. Starts the thread pool, enables
     * HTTP redirects and loads the seven UI sounds.
     */
    public static void init(BelroNiaApplication app) {
        initThreads();
        // Both settings are process-wide: every HttpURLConnection follows redirects, and chains
        // are capped at 5 hops.
        HttpURLConnection.setFollowRedirects(true);
        System.setProperty("http.maxRedirects", "5");

        // At most 5 sounds play at once. The audibility-enforced flag asks the system to play
        // these sounds even when it would normally silence them.
        soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes
                .Builder()
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED | AudioAttributes.FLAG_SECURE)
                .build())
                .setMaxStreams(5)
                .build();
        // SoundPool loads asynchronously, so a sound played right after init may stay silent until
        // its sample has finished loading.
        SOUNDS[0] = soundPool.load(app, R.raw.beep1, 1);
        SOUNDS[1] = soundPool.load(app, R.raw.end, 1);
        SOUNDS[2] = soundPool.load(app, R.raw.error, 1);
        SOUNDS[3] = soundPool.load(app, R.raw.new_incoming, 1);
        SOUNDS[4] = soundPool.load(app, R.raw.sonar, 1);
        SOUNDS[5] = soundPool.load(app, R.raw.start, 1);
        SOUNDS[6] = soundPool.load(app, R.raw.received, 1);
    }

    /**
     * Shuts down any previous pool, which lets queued tasks finish but refuses new ones, and
     * builds a fresh 10-thread pool. The rejection counter is reset each time.
     */
    private static void initThreads() {
        Timber.w("Initializing thread pool");
        threadsRejected = 0;
        if (threadPool != null) threadPool.shutdown();

        threadPool = new ScheduledThreadPoolExecutor(10, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
                Timber.w("ThreaPool rejected thread, runing on new thread");
                // Post-increment: the first rejection sees 0 and runs the task on a plain thread.
                // The second sees 1, rebuilds the pool (resetting the counter to 0) and submits
                // the task to the new pool.
                if (threadsRejected++ > 0) {
                    Timber.w("Thread rejected");
                    initThreads();
                    startThread(task, true);
                } else {
                    startThread(task, false);
                }
            }
        });
    }

    // sessions started before the cutoff date count as beta users
    public static boolean isBetaUser() {
        // Without a current session nobody counts as a beta user.
        if (BelroNiaClient.CURRENT_SESSION == null) return false;

        Calendar cutoffDate = Calendar.getInstance();
        cutoffDate.set(2019, Calendar.DECEMBER, 1, 0, 0, 0);

        // A session without a "start" value defaults to the current time, which is after the
        // cutoff, so it does not count as beta.
        return BelroNiaClient.CURRENT_SESSION.optLong("start", System.currentTimeMillis()) < cutoffDate.getTimeInMillis();
    }

    /**
     * The OR means either source is enough: a stored call_forwarded flag or the listener's live
     * report.
     */
    public static boolean isCallForwardingActive(Context context) {
        if (context == null) {
            return false;
        }
        BelroNiaApplication app = (BelroNiaApplication) context.getApplicationContext();
        // check shared preference first.
        boolean forwardingActive = app.getComponentRoot().getPreferenceUseCase().getBooleanSharedPreference("call_forwarded", false);
        forwardingActive |= app.getComponentRoot().getPhoneStateListenerController().getCallForwardingActive();
        return forwardingActive;
    }

    // Determines whether the app was built with debug mode ON by checking the
    // signature name (Android Debug).
    public static boolean isDebug(Context context) {
        if (context == null) {
            return false;
        }

        boolean debug = false;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pi.signatures;

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            // Each signature is decoded as an X.509 certificate. The loop stops at the first
            // match, so a matching certificate is never overwritten by a later non-match.
            for (Signature signature : signatures) {
                final ByteArrayInputStream stream = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(stream);
                // X500Principal equality compares canonical names, so spacing or letter case in
                // the certificate's name does not affect the match.
                debug = cert.getSubjectX500Principal().equals(DEBUG_DN);
                CloseUtils.closeQuietly(stream);
                if (debug) {
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
            // A lookup or certificate-decoding failure leaves debug at its last value, which is
            // false unless a match already ended the loop.
            Timber.e(e, "isDebug");
        }

        return debug;
    }

    /**
     * True when any argument is null or empty: isEmpty("a", "") is true. Calling it with no
     * arguments returns false.
     */
    public static boolean isEmpty(CharSequence... texts) {

        for (CharSequence text : texts) {
            if (text == null || text.length() == 0)
                return true;
        }
        return false;
    }

    /**
     * Heuristic based only on the build fingerprint's prefix and substrings; devices with other
     * fingerprints report false.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("sdk_google")
                || Build.FINGERPRINT.contains("sdk_gphone");
    }

    /**
     * The number is parsed with no default region, so it needs a '+' country prefix. Without one,
     * numberCountry is null, and any known network country makes the number count as foreign. An unknown
     * network country always counts as not foreign.
     */
    public static boolean isForeignNumber(Context context, String number) {
        String numberCountry = getCountryCodeFromNumber(number);
        BelroNiaApplication app = (BelroNiaApplication) context.getApplicationContext();
        // revalidate false asks for the network country without forcing a fresh lookup.
        String networkCountry = app.getComponentRoot().getTelephonyUseCase().getNetworkCountry(false);
        // Example: network "US" with "+14155550123" resolves to "US" and returns false;
        // "+33123456789" resolves to "FR" and returns true.
        return networkCountry != null && !networkCountry.equals(numberCountry);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (context == null) {
            return false;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Compares the network country against a fixed list of 27 upper-case ISO codes with exact
     * equality. A null or lower-case country gives false.
     */
    public static boolean isInEU(Context context) {
        String countryISO = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getTelephonyUseCase().getNetworkCountry(false);
        String[] euCountries = new String[]{"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK"};
        for (String country : euCountries) {
            if (country.equals(countryISO)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isInvalidNumber(String phone) {
        // Exact list lookup; the number is not normalised first.
        return INVALID_NUMBERS.contains(phone);
    }

    /**
     * TelephonyManager.isDataEnabled exists from API 26. Any exception, such as a denied
     * permission, is logged and reported as disabled.
     */
    public static boolean isMobileDataEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.isDataEnabled();
        } catch (Exception e) {
            Timber.w(e, "Error getting mobile data status");
        }
        return false;
    }

    /**
     * Parsed with no region, so the number needs a '+' prefix. FIXED_LINE_OR_MOBILE counts as
     * mobile as well, and unparseable input gives false.
     */
    public static boolean isMobileNumber(String number) {
        PhoneNumberUtil.PhoneNumberType type = null;
        try {
            type = phoneUtil.getNumberType(phoneUtil.parse(number, null));
        } catch (NumberParseException e) {
            // unparseable numbers are not treated as mobile
        }

        return PhoneNumberUtil.PhoneNumberType.MOBILE.equals(type) || PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE.equals(type);
    }

    /**
     * Returns false without ACCESS_NETWORK_STATE. An unexpected exception is logged and treated as
     * connected, so callers go ahead as if online.
     */
    public static boolean isNetworkAvailable(Context context) {

        try {
            if (Utils.hasPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return (activeNetwork != null && activeNetwork.isConnected());
            }
            return false;
        } catch (Exception e) {
            getEvents(context).logError("isNetworkAvailable", e);
            return true;
        }
    }

    /**
     * Reads the boolean "paywall" value from the remote use case.
     */
    public static boolean isPaywallEnabled(Context context) {
        return ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getRemoteUseCase().getBoolean("paywall");
    }

    public static boolean isServiceOn(Context context) {
        BelroNiaApplication app = (BelroNiaApplication) context.getApplicationContext();
        // Reports whether the phone-state listener last saw the device in service.
        return app.getComponentRoot().getPhoneStateListenerController().getInService();
    }

    public static boolean isSimReady(Context context) {

        if (context == null) {
            return false;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            return false;
        }

        // Only the READY SIM state counts; absent, locked or unknown states all give false.
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * True only when the network or SIM country is US and a fixed operator name matches, without
     * regard to case, the network operator, the SIM operator or the carrier id name. A missing
     * TelephonyManager gives false.
     */
    public static boolean isSprint(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager == null) {
            Timber.d("Telephony manager is null so returning false");
            return false;
        }

        String networkISO = telephonyManager.getNetworkCountryIso();
        String simISO = telephonyManager.getSimCountryIso();
        String networkOperator = telephonyManager.getNetworkOperatorName();
        String simOperator = telephonyManager.getSimOperatorName();
        String carrierIdName = "";
        // getSimCarrierIdName exists from API 28; on older releases carrierIdName stays "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (telephonyManager.getSimCarrierIdName() != null) {
                carrierIdName = telephonyManager.getSimCarrierIdName().toString();
                Timber.d(" carrierId Name " + telephonyManager.getSimCarrierIdName());
            }
        }
        Timber.d("networkISO " + networkISO + " networkOperator Name " + networkOperator);
        Timber.d("simISO " + simISO + "carrierIdName " + carrierIdName);

        // The carrier id name replaces the network operator name only when that name is null.
        if (!carrierIdName.isEmpty() && networkOperator == null) {
            Timber.d("Assignned carrier Id Name to network Op" + carrierIdName);
            networkOperator = carrierIdName;
        }

        return (((networkISO != null && networkISO.equalsIgnoreCase("US")) || (simISO != null && simISO.equalsIgnoreCase("US")))
                && ((networkOperator != null && networkOperator.equalsIgnoreCase("Sprint"))
                || (simOperator != null && simOperator.equalsIgnoreCase("Sprint"))
                || (carrierIdName.equalsIgnoreCase("Sprint"))));
    }

    public static Boolean isTablet(Context context) {
        // screenLayout packs several fields into one int; the mask keeps only the size bits before
        // the comparison.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE; // true for large and xlarge
    }

    public static boolean isValidPhoneNumber(Context context, String number) {
        // Null, empty or shorter-than-6 input is rejected before parsing. A local number without
        // '+' is parsed against the network country, and any exception gives false.
        if (isEmpty(number) || number.length() < 6) return false;
        TelephonyUseCase telephonyUseCase = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getTelephonyUseCase();
        try {
            return phoneUtil.isValidNumber(phoneUtil.parse(number, telephonyUseCase.getNetworkCountry(false)));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks about the Wi-Fi network in particular, so it can be true even when another network
        // is the active one.
        NetworkInfo activeNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Opens the URL in whatever app handles VIEW for it. A missing handler or any other start
     * failure is logged, not thrown. force_fullscreen is a plain extra that only the receiving app
     * can act on.
     */
    public static void openExternalUrl(Context context, String url, boolean fullscreen) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (fullscreen) {
            intent.putExtra("force_fullscreen", true);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            getEvents(context).logError("openExternalUrl", e);
        }
    }

    public static void openExternalUrl(Context context, String url) {
        openExternalUrl(context, url, false);
    }

    /**
     * Appends the id to the contacts content URI and opens it. Returns false and logs when the
     * start fails, for example when no app can open the URI.
     */
    private static boolean openIdInContacts(Context context, String id) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
            intent.setData(uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Shows a short toast when the contact could not be opened; otherwise it does nothing more.
     */
    public static void openIdInContactsWithError(Context context, String id) {
        if (!openIdInContacts(context, id)) {
            UI.showShortToast(context, R.string.contact_open_error);
        }
    }

    public static void openMarket(Context context) {

        if (context == null) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The market scheme points at this app's own package; if no store app handles it, the
            // exception is logged and nothing opens.
            intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            Timber.e(e, "openMarket");
        }
    }

    public static void openSms(Activity context, String phone) {

        if (context == null) {
            return;
        }

        // The phone is inserted into the smsto URI as given, with no formatting. Start failures
        // are not caught here, unlike in the other open helpers.
        Uri uri = Uri.parse(String.format("smsto:%s", phone));

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url, String title) {
        if (context == null) {
            return;
        }

        // Loads the URL and title inside the app's own WebActivity rather than an external
        // browser.
        Intent i = new Intent(context, WebActivity.class);
        i.putExtra("url", url);
        i.putExtra("title", title);
        // force activity since not in an activity context
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void playAssistant(Context context) {
        // Index 0 is the beep sample, played at the quiet default volume.
        playSound(context, 0);
    }

    public static void playError(Context context) {
        playSound(context, 2);
    }

    public static void playReceived(Context context) {
        // Plays at full volume, unlike the other sounds, which default to 0.02.
        playSound(context, 6, 1.0f);
    }

    public static void playSonar(Context context) {
        playSound(context, 4);
    }

    /**
     * Default volume of 0.02 on both channels; this is why most UI sounds are very quiet.
     */
    private static void playSound(Context context, int reference) {
        playSound(context, reference, 0.02f);
    }

    public static void playStart(Context context) {
        // Passes the same 0.02 volume that the two-argument overload would use.
        playSound(context, 5, 0.02f);
    }

    /**
     * Tears down user state in this order: shortcuts, database connection, voicemails, voice
     * connection, background service, preferences, cached files and client status. Preferences are
     * cleared after the trace is logged, so values stored earlier, such as the device id, are gone
     * afterwards.
     */
    public static void reset(Context context) {
        Timber.w("Utils.reset()!");

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            shortcutManager.removeAllDynamicShortcuts();
        }

        BelroNiaApplication belroNiaApplication = BelroNiaApplication.getInstance(context);
        belroNiaApplication.getSqlLiteOpenHelper().closeDatabase();

        try {
            // Voicemail deletion failures are logged so that the rest of the reset still runs.
            VoicemailProviderHelpers.createPackageScopedVoicemailProvider(context).deleteAll();
        } catch (Exception e) {
            getEvents(context).logError("Voicemails Clear", e);
        }

        ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getTwilioUseCase().disconnect();

        // stop service
        context.stopService(new Intent(context, BelroNiaService.class));
        ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getEvents().logTrace("Utils.reset()");
        // clear preferences
        ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase().reset();
        // delete cached files
        File[] filesToDelete = context.getCacheDir().listFiles();
        // Only plain files at the top of the cache directory are deleted; subdirectories and their
        // contents stay.
        for (File file : filesToDelete) {
            if (file.isFile()) {
                file.delete();
            }
        }

        // Clearing the static status makes the client start from no known status afterwards.
        BelroNiaClient.STATUS = null;
    }

    /**
     * Resets all state, finishes the foreground activity if there is one, and then relaunches the
     * app from its launcher entry.
     */
    public static void resetAndRestart(Context context) {
        if (context == null) {
            return;
        }

        Utils.reset(context);

        Activity activity = UI.getCurrentActivity();
        if (activity != null) activity.finish();

        restartApplication(context);
    }

    public static void restartApplication(Context context) {
        // restart
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP removes any activities above the launch activity when it is already in the
        // task.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mStartActivity);
    }

    /**
     * Stores the subscription flag as a boolean preference.
     */
    public static void setSubscription(Context context, boolean subscribed) {
        ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase().setSharedPreference("subscription", subscribed);
    }

    public static void setVisibleSoftKeyboard(Activity activity, View v, boolean visible) {
        Timber.d("setVisibleSoftKeyboard(" + v + ", " + visible + ")");

        try {
            // Focus is requested first so that the input method has a view to attach to when
            // showing.
            v.requestFocus();

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (visible) {
                // SHOW_FORCED keeps the keyboard open until it is explicitly hidden. Hiding uses
                // the view's window token, and any failure is only logged.
                imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Timber.e(ex, "Input Error");
        }
    }

    /**
     * Fills the spinner with 24 fixed language rows. Each row maps "text" to a display name and
     * "subText" to its tag, bound to text1 and text2 of the layout. A position in the spinner
     * equals the row's index in this list.
     */
    public static void setupLanguageSpinner(Activity context, Spinner spinner) {
        List<Map<String, String>> data = new ArrayList<>();
        String[] from = {"text", "subText"};
        int[] to = {android.R.id.text1, android.R.id.text2};

        // A new map is created for every row because the adapter keeps references to them; reusing
        // one map would make every row show the last language.
        Map<String, String> line = new ArrayMap<>(2);
        line.put(from[0], "Deutsch (Deutschland)");
        line.put(from[1], "de-DE");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "English (Australia)");
        line.put(from[1], "en-AU");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "English (US)");
        line.put(from[1], "en-US");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "English (South Africa)");
        line.put(from[1], "en-ZA");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "English (UK)");
        line.put(from[1], "en-GB");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "English (India)");
        line.put(from[1], "en-IN");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Español (España)");
        line.put(from[1], "es-ES");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Català (Espanya)");
        line.put(from[1], "ca-ES");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Español (México)");
        line.put(from[1], "es-MX");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Français (Canada)");
        line.put(from[1], "fr-CA");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Français (France)");
        line.put(from[1], "fr-FR");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Hindi (India)");
        line.put(from[1], "hi-IN");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Íslenska (Ísland)");
        line.put(from[1], "is-IS");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Italiano (Italia)");
        line.put(from[1], "it-IT");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "日本語（日本）");
        line.put(from[1], "jp-JP");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "한국어 (대한민국)");
        line.put(from[1], "kr-KR");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Nederlands (Nederland)");
        line.put(from[1], "nl-NL");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Norsk bokmål (Norge)");
        line.put(from[1], "nb-NO");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Polski (Polska)");
        line.put(from[1], "pl-PL");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Português (Portugal)");
        line.put(from[1], "pt-PT");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Português (Brasil)");
        line.put(from[1], "pt-BR");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Русский (Россия)");
        line.put(from[1], "ru-RU");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Suomi (Suomi)");
        line.put(from[1], "fi-FI");
        data.add(line);

        line = new ArrayMap<>(2);
        line.put(from[0], "Svenska (Sverige)");
        line.put(from[1], "sv-SE");
        data.add(line);

        // SimpleAdapter binds each key in from to the view id at the same index in to.
        SimpleAdapter adapter = new SimpleAdapter(context, data, R.layout.call_action_spinner, from, to);
        spinner.setAdapter(adapter);
    }

    /**
     * Opens the main activity with the phone extra set and the number as "address". synchronized
     * serialises concurrent callers on the Utils class.
     */
    public synchronized static void showPhone(Context context, String phone) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, getMainActivityClass(context));
        intent.putExtra("phone", true);
        intent.putExtra("address", phone);
        context.startActivity(intent);
    }

    /**
     * Must be called on the UI thread. execute runs the task on AsyncTask's default serial
     * executor. A failure, such as executing a task twice, is logged, shows a short toast and
     * returns null.
     */
    @SafeVarargs
    @UiThread
    public static <T> AsyncTask<T, ?, ?> startAsyncTask(Context context, AsyncTask<T, ?, ?> task, T... params) {
        try {
            return task.execute(params);
        } catch (Throwable t) {
            getEvents(context).logError("StartAsync Thread", t);
            UI.showShortToast(context, R.string.unknown_error);
            return null;
        }
    }

    /**
     * Uses the shared pool; returns false only if submission itself throws.
     */
    public static boolean startThread(Runnable task) {
        return startThread(task, true);
    }

    /**
     * Stops and forgets any playing ringtone, then cancels the notification with id 12.
     */
    public static void stopAlarm(Context context) {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }

        BelroNiaApplication app = (BelroNiaApplication) context.getApplicationContext();
        app.getComponentRoot().getNotificationUseCase().cancel(12);
    }

    /**
     * Text longer than len is cut to len - 3 characters plus "...", so the result is exactly len
     * characters long: "abcdefghij" with 8 gives "abcde...". When truncation happens, len must be
     * at least 3. Null gives "".
     */
    public static String trimString(String string, int len) {

        if (string == null) {
            return "";
        } else if (string.length() > len) {
            return string.substring(0, len - 3) + "...";
        } else {
            return string;
        }
    }

    public static void updateBadge(Context context) {
    }

    /**
     * Does nothing when the "vibration" preference (default true) is off. Otherwise it vibrates
     * for millis milliseconds and logs any exception.
     */
    public static void vibrate(final Context context, final int millis) {
        PreferenceUseCase preferenceUseCase = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase();
        boolean isVibration = preferenceUseCase.getBooleanSharedPreference("vibration", true);
        if (!isVibration) {
            return;
        }
        if (context != null) {
            try {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(millis);
            } catch (Exception e) {
                getEvents(context).logError("Vibration Error", e);
            }
        }
    }

    private static String getCountryCodeFromNumber(String phone, String region) {
        try {
            // The region serves only as the default for numbers without '+'. The result is the
            // number's own region code, for example "GB" for "+442071234567". A parse failure
            // gives null.
            return phoneUtil.getRegionCodeForNumber(phoneUtil.parse(phone, region));
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * revalidate is forwarded to getNetworkCountry. The chain below passes exiting false, so parse
     * failures come back as the input string, not as an exception.
     */
    public static String getInternationalNumber(Context context, String phone, boolean revalidate) throws NumberParseException {
        if (phone == null || phone.length() == 0 || context == null) {
            return null;
        }
        String network = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getTelephonyUseCase().getNetworkCountry(revalidate);
        return getInternationalNumber(phone, network);
    }

    /**
     * Checks three sources in turn: a non-empty "greeting" in the current session (skipped when
     * forceDB is true), any stored has_greeting value, and then a non-VOIP number in the database
     * with a greeting. Any exception is logged and gives false.
     */
    private static boolean hasVoicemailGreeting(Context context, boolean forceDB) {
        JSONObject session = BelroNiaClient.CURRENT_SESSION;
        try {
            // just check if session has a greeting
            if (!forceDB && session != null && !Utils.isEmpty(session.optString("greeting"))) {
                return true;
            }

            // session does not have greeting, check preference flag
            PreferenceUseCase preferenceUseCase = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase();
            if (preferenceUseCase.getSharedPreference("has_greeting") != null) {
                return true;
            }

            // still not found, check the database for greeting
            List<NumberItem> items = BelroNiaApplication.getInstance(context).getSqlLiteOpenHelper().readNumbersFromDatabase();
            if (items == null || items.isEmpty()) {
                return false;
            }
            for (NumberItem number : items) {
                // VOIP numbers are skipped, so only their greeting can never make the result true.
                if (number.isVoip()) {
                    continue;
                }
                if (!Utils.isEmpty(number.getGreeting())) {
                    return true;
                }
            }
        } catch (Exception e) {
            getEvents(context).logError("hasGreeting", e);
        }
        return false;
    }

    private static void playSound(final Context context, final int reference, final float volume) {
        PreferenceUseCase preferenceUseCase = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase();
        // The "play_sounds" preference defaults to true, so sounds play until the user turns them
        // off.
        boolean isPlaySound = preferenceUseCase.getBooleanSharedPreference("play_sounds", true);
        // sounds disabled
        if (!isPlaySound) {
            return;
        }
        Timber.i("playing Sound " + reference);

        try {
            // Priority 1, loop 0 (play once) and rate 1.0 (normal speed). An out-of-range
            // reference throws inside the try and is logged.
            soundPool.play(SOUNDS[reference], volume, volume, 1, 0, 1f);
        } catch (Exception e) {
            getEvents(context).logError("Play File", e);
        }
    }

    /**
     * Schedules on the shared pool after delay milliseconds and returns the future so the caller
     * can cancel it. Unlike the other startThread paths, the runnable is not wrapped in
     * RunnableLooper.
     */
    public static ScheduledFuture startThread(Runnable runnable, long delay) {
        return threadPool.schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Null and zero-length arrays both count as empty.
     */
    public static boolean isEmpty(byte[] bytes) {
        if (bytes == null) {
            return true;
        }

        return bytes.length == 0;
    }

    private static boolean startThread(Runnable runnable, boolean usePool) {
        try {
            // Tasks that are already RunnableLooper instances are not wrapped a second time.
            if (!(runnable instanceof RunnableLooper)) {
                runnable = new RunnableLooper(runnable);
            }
            if (!usePool) {
                Timber.d("Starting new thread");
                new Thread(runnable).start();
            } else {
                Timber.d("Adding thread to pool. current pool size: " + threadPool.getActiveCount());
                // submit returns a Future that is dropped here, so an exception thrown by the task
                // is kept in that future and not reported through this method.
                threadPool.submit(runnable);
            }

            return true;

        } catch (OutOfMemoryError e) {
            Timber.e(e, "Thread OutOfMemory Error");
        } catch (Throwable e) {
            Timber.e(e, "Thread Error");
        }

        return false;
    }

    private static String getInternationalNumber(String phone, String region) throws NumberParseException {
        if (phone == null || phone.length() == 0) {
            return null;
        }
        return getInternationalNumber(phone, region, false);
    }

    /**
     * Formats in national style, using the network country as the default region for numbers
     * without '+'.
     */
    public static String getPrettyNumber(Context context, String phone, boolean revalidate) {

        if (phone == null || phone.length() == 0) {
            return null;
        }
        String network = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getTelephonyUseCase().getNetworkCountry(revalidate);
        return getPrettyNumber(phone, network);
    }

    public static String getPrettyNumber(String phone, String region) {
        return getPrettyNumber(phone, region, false);
    }

    /**
     * A leading letter means a label, not a number, so it is returned unchanged; a leading '-'
     * gives "Unknown". On a parse or format failure the input is returned unchanged and nothing is
     * cached.
     */
    public static String getPrettyNumber(String phone, String region, boolean international) {
        if (phone == null || phone.length() == 0) {
            return null;
        }

        char first = phone.charAt(0);
        if (Character.isLetter(first)) {
            return phone;
        }
        if (first == '-') {
            return "Unknown";
        }

        // The cache key is phone plus region plus the international flag.
        String localphone = phone + region + international;
        // Example key: "4155550123", "US" and false give "4155550123USfalse". A null region adds
        // the text "null".
        String number = PRETTY_NUMBERS.get(localphone);

        if (!isEmpty(number)) {
            return number;
        }

        try {
            // For "4155550123" with region "US", NATIONAL gives "(415) 555-0123" and INTERNATIONAL
            // gives "+1 415-555-0123".
            number = phoneUtil.format(phoneUtil.parse(phone, region), international ? PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL : PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

            if (!isEmpty(number)) {
                PRETTY_NUMBERS.put(localphone, number);
                return number;
            }

        } catch (Exception e) {
            // fall back to the plain number
        }
        return phone;
    }

    /**
     * Converts a number to E.164 and caches the result under phone plus region text. Letters and a
     * leading '-' are handled as in getPrettyNumber. With exiting true a parse error is rethrown;
     * with false the input is returned.
     */
    private static String getInternationalNumber(String phone, String region, boolean exiting) throws NumberParseException {

        if (phone == null || phone.length() == 0) {
            return null;
        }

        char first = phone.charAt(0);
        if (Character.isLetter(first)) {
            return phone;
        }
        if (first == '-') {
            return "Unknown";
        }

        String localphone = phone + region;
        String international = INTERNATIONAL_NUMBERS.get(localphone);

        if (!Utils.isEmpty(international)) {
            return international;
        }

        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(phone, region);

            if (!phoneUtil.isValidNumber(number)) {
                if (exiting) {
                    String exception = "Invalid number " + number;
                    throw new IllegalArgumentException(exception);
                }
                // for displayed numbers, just return short numbers
                else if (phone.length() < 10) {
                    return phone;
                }
            }

            // Example: "(415) 555-0123" with region "US" becomes "+14155550123".
            international = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);

            if (!isEmpty(international)) {
                INTERNATIONAL_NUMBERS.put(localphone, international);
                return international;
            }

        } catch (NumberParseException e) {
            if (exiting) {
                throw e;
            }
        } catch (Throwable e) {
            // fall back to the plain number
        }

        return phone;
    }
}
