/*
 * Turns JSON text or UTF-8 bytes into a JSONObject, collects a JSONArray into a list of strings,
 * and maps server JSON objects onto call log, number and voicemail items. The parsers log failures
 * and return null rather than throw. The mappers read every field with opt getters, so missing
 * keys fall back to defaults instead of failing.
 */
package com.belronia.android.utils;

import com.belronia.android.data.CallLogItem;
import com.belronia.android.data.NumberItem;
import com.belronia.android.data.VoicemailItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import timber.log.Timber;

public class JSONUtils {
    /**
     * Returns null for empty input and for any parse failure. The cast also fails, yielding null,
     * when the text is valid JSON but not an object, such as "[1]".
     */
    public static JSONObject getJSON(String value) {
        if (Utils.isEmpty(value)) {
            return null;
        }
        try {
            return (JSONObject) new JSONTokener(value).nextValue();
        } catch (Exception e) {
            Timber.e(e, "getJSON: error: %s", value);
        }
        return null;
    }

    public static JSONObject getJSON(byte[] p_Data) {
        String s = null;
        if (Utils.isEmpty(p_Data))
            return null;

        try {
            // Bytes are decoded as UTF-8 and handed to the string overload, so the same null rules
            // apply.
            s = new String(p_Data, StandardCharsets.UTF_8);
            return getJSON(s);
        } catch (Exception e) {
            Timber.e(e, "getJSON: error:%s", s);
        }
        return null;
    }

    /**
     * A null array yields an empty list, never null; a JSONException from getString propagates to
     * the caller.
     */
    public static List<String> getStringList(JSONArray array) throws JSONException {
        List<String> res = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                res.add(array.getString(i));
            }
        }
        return res;
    }

    /**
     * Expects a non-null object. Keys read with a null fallback stay null when absent, while plain
     * optString gives an empty string, so recording, name, number and transcription can be null
     * but city or country cannot.
     */
    public static CallLogItem toCallLogitem(JSONObject o) {
        CallLogItem item = new CallLogItem();
        item.setRecording(o.optString("recording", null));
        item.setName(o.optString("name", null));
        item.setCallType(CallUtils.getType(o.optString("type")));
        item.setYeloId(o.optString("id"));
        item.setTwilioCallId(o.optString("call_id"));
        item.setCity(o.optString("city"));
        item.setCountry(o.optString("country"));
        item.setState(o.optString("state"));
        item.setParentCallId(o.optString("parent_call_id"));
        item.setDuration(o.optInt("duration", 0));
        item.setAddress(o.optString("number", null));
        item.setTranscription(o.optString("transcription", null));
        item.setDate(o.optLong("date", 0));
        item.setInternalType(o.optBoolean("internal", false) ? CallLogItem.InternalType.YELO
                : CallLogItem.InternalType.NORMAL);
        item.setVideo(o.optBoolean("video", false));
        // Items built from server data always start with unread set to 0.
        item.setUnread(0);
        item.setServerActionType(CallLogItem.ServerActionType.from(o.optString("server_action_type", null)));
        return item;
    }

    /**
     * Unlike the other mappers, this one accepts null and returns null. caller_id defaults to true
     * when absent, and every other flag to false.
     */
    public static NumberItem toNumber(JSONObject o) {
        if (o == null) {
            return null;
        }
        NumberItem item = new NumberItem();
        item.setCreated(o.optLong("date"));
        item.setTitle(o.optString("title"));
        item.setLanguage(o.optString("language"));
        item.setNumber(o.optString("number"));
        item.setNumberId(o.optString("id"));
        item.setGreeting(o.optString("greeting"));
        item.setDefaultNumber(o.optBoolean("default"));
        item.setCallerId(o.optBoolean("caller_id", true));
        item.setVoip(o.optBoolean("voip", false));
        item.setRenew(o.optBoolean("auto_update", false));
        item.setCreditUpdate(o.optLong("credit_update", 0));
        return item;
    }

    public static VoicemailItem toVoicemail(JSONObject o) {
        VoicemailItem item = new VoicemailItem();
        item.setAccount(o.optString("account"));
        item.setFrom(o.optString("from"));
        item.setText(o.optString("text", null));
        item.setTo(o.optString("to"));
        item.setRecording(o.optString("url"));
        item.setBelroNiaId(o.optString("id"));
        item.setCallId(o.optString("call_id"));
        item.setDate(o.optLong("date"));
        item.setDuration(o.optInt("duration"));
        item.setReadDate(o.optLong("read_date"));
        item.setRead(o.optBoolean("read"));
        return item;
    }
}
