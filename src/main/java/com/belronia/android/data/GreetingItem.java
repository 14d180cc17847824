/*
 * Voice item for a voicemail greeting. It is built either from a given name and recording, or as a
 * link to the server's greeting endpoint for one number. It has no Belronia id, and its id and
 * duration are zero. Its date is always zero, so it sorts after dated items when voice items are
 * ordered newest first.
 */
package com.belronia.android.data;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GreetingItem implements VoiceItem {

    private long date;
    private final String name;
    private final String recording;
    private final String address;

    public GreetingItem(@NonNull String name, @NonNull String recording) {
        this.name = name;
        this.recording = recording;
        this.address = null;
        this.date = 0;
    }

    /**
     * Address and name are both the number; address is set first because the URL uses it. The
     * number and the account token are URL-encoded as UTF-8. The gender comes from the
     * assistant_voice account setting, with "F" as the default. The account key is appended as is.
     */
    public GreetingItem(Context context, NumberItem numberItem) throws UnsupportedEncodingException {
        this.address = numberItem.getNumber();
        this.name = numberItem.getNumber();
        String gender = BelroNiaClient.getAccountSetting("assistant_voice", "F");
        this.recording = Uri.parse(BelroNiaClient.SERVER + "/api/voicemail/greeting?number=" +
                URLEncoder.encode(address, "UTF-8") + "&token=" +
                URLEncoder.encode(Utils.getAccountToken(context), "UTF-8") + "&gender=" + gender +
                "&accountKey=" + Utils.getAccountId(context)).toString();
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getBelroNiaId() {
        return null;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRecording() {
        return recording;
    }

    @Override
    public int compareTo(VoiceItem other) {
        return other.getDate() > date ? 1 : other.getDate() < date ? -1 : 0;
    }

    @Override
    public String getType() {
        return "greeting";
    }
}
