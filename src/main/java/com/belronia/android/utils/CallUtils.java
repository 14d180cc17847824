/*
 * Maps a call-type word, case-insensitively, to its CallLog.Calls constant, and treats every other
 * value, null included, as OUTGOING_TYPE.
 */
package com.belronia.android.utils;

public class CallUtils {


    public static int getType(String type) {
        if ("incoming".equalsIgnoreCase(type)) {
            return android.provider.CallLog.Calls.INCOMING_TYPE;
        } else if ("blocked".equalsIgnoreCase(type)) {
            return android.provider.CallLog.Calls.BLOCKED_TYPE;
        } else if ("missed".equalsIgnoreCase(type)) {
            return android.provider.CallLog.Calls.MISSED_TYPE;
        } else {
            return android.provider.CallLog.Calls.OUTGOING_TYPE;
        }
    }
}
