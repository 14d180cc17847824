/*
 * Handles the system's voicemail fetch broadcast by looking up the provider row named by the
 * intent's URI and using its source data as the key into the app's local voicemail table. It then
 * downloads that record's recording on a background thread and writes the bytes back as the row's
 * audio content. A missing provider row or local record only logs a warning.
 */
package com.belronia.android.voicemail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.VoicemailContract;

import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.data.VoicemailItem;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.utils.Utils;
import com.belronia.android.voicemail.provider.Voicemail;
import com.belronia.android.voicemail.provider.VoicemailProviderHelper;
import com.belronia.android.voicemail.provider.VoicemailProviderHelpers;

import timber.log.Timber;

public class VoicemailReceiver extends BroadcastReceiver {
    /**
     * Created on the first fetch broadcast and reused by later broadcasts to this receiver
     * instance; the background download also reads it.
     */
    private VoicemailProviderHelper voicemailProviderHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VoicemailContract.ACTION_FETCH_VOICEMAIL.equals(intent.getAction())) {
            Timber.d("Fetch Voicemail");

            if (voicemailProviderHelper == null) voicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(context);

            Uri uri = intent.getData();
            Voicemail voicemail = voicemailProviderHelper.findVoicemailByUri(uri);
            VoicemailItem voicemailItem = null;
                    // Without a provider row the local lookup is skipped, so voicemailItem stays
                    // null and control reaches the warning branch, which logs "(unknown)".
                    if (voicemail!=null)
                        voicemailItem = BelroNiaApplication.getInstance(context).getSqlLiteOpenHelper().getVoicemailByNameId(voicemail.getSourceData());
                if (voicemailItem != null) {
                    String recording = voicemailItem.getRecording();
                    // The download is network work, so it runs off the main thread.
                    Utils.startThread(() -> {
                    try {
                            // Cached recording is kept for 30 days
                            byte[] content = BelroNiaClient.getInstance().getCachedUrl(recording, 2592000000L);
                            // A null or empty download skips the write, so the provider row gets
                            // no content.
                            if (content != null && content.length > 0)
                                voicemailProviderHelper.setVoicemailContent(uri,content,"audio/mp3");
                    } catch (Exception e) {
                        Timber.e(e,"Error fetching voicemail");
                    }
                    });
                } else {Timber.w("Voicemail not found: %s", voicemail==null?"(unknown)":voicemail.getSourceData()); }

        }
    }

}
