/*
 * Handles incoming SMS broadcasts. onReceive rebuilds the messages from the PDU extras, joining
 * the parts by sender, and passes an SmsRunnable built from them to Utils.startThread. The
 * runnable looks for a body starting with "assistant code:". If a pending verification request id
 * is stored in preferences, it sends the code to the server. The response callback logs the
 * result, shows a success or failure toast and deletes the stored id. Errors while building the
 * runnable are logged to both Timber and the events use case.
 */
package com.belronia.android.phone.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.collection.ArrayMap;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.di.ComponentRoot;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.endpoint.ServiceUseCase;
import com.belronia.android.server.endpoint.data.StatusResponse;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;

import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;

import timber.log.Timber;

/**
 * Receives and processes sms messages.
 */
public class SmsListener extends BroadcastReceiver
{
    /**
     * The application context must be a BelroNiaApplication, or this cast fails.
     */
    private static EventsUseCase getEvents(Context context) {
        return ((BelroNiaApplication)context.getApplicationContext()).getEvents();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only SMS_RECEIVED_ACTION is processed; a missing or different action returns at once.
        if (intent.getAction() == null || !intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
            return;
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            // A missing or malformed pdus extra throws here, for example a NullPointerException
            // when pdus is absent, and it is logged instead of escaping the receiver.
            try
            {
                final SmsRunnable smsRunnable = getSmsRunnableObject(context, bundle);
                Utils.startThread(smsRunnable);
            }
            catch (Exception e)
            {
                Timber.e(e, "SMS Listener");
                getEvents(context).logError("SMS LIstener Error", e);
            }
        }
    }

    private SmsRunnable getSmsRunnableObject(Context context, Bundle bundle)
    {
        // pdus holds one byte array per PDU; a long message split into N parts arrives as N
        // entries.
        Object[] pdu_Objs = (Object[]) bundle.get("pdus");
        SmsMessage[] messages = new SmsMessage[pdu_Objs.length];
        Map<String, String> smsMessages = new ArrayMap<>();
        for (int i = 0; i < pdu_Objs.length; i++)
        {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdu_Objs[i]);
            String mobileNumber = messages[i].getOriginatingAddress();
            String messageBody = messages[i].getMessageBody();
            // Multipart messages arrive as several PDUs from the same sender.
            String previousBody = smsMessages.get(mobileNumber);
            // Example: parts "Hel" then "lo" from the same sender become one entry "Hello"; the
            // join follows the order of the PDUs in the array.
            if (previousBody != null){
                String smsString = previousBody + messageBody;
                smsMessages.put(mobileNumber,smsString);
            }
            else{
                smsMessages.put(mobileNumber,messageBody);
            }
        }
        return new SmsListener.SmsRunnable(context, smsMessages);
    }



    /**
     * Non-static inner class that holds the sender-to-body map built by getSmsRunnableObject.
     */
    private final class SmsRunnable implements Runnable
    {
        /**
         * Both are resolved from the application's ComponentRoot in the constructor, which runs
         * inside onReceive.
         */
        PreferenceUseCase preferenceUseCase;
        ServiceUseCase serviceUseCase;
        
        private final Map<String, String> smsMessages;
        private final Context context;

        private SmsRunnable(Context context, Map<String, String> smsMessages) {
            this.context = context;
            this.smsMessages = smsMessages;
            final ComponentRoot componentRoot = ((BelroNiaApplication)context.getApplicationContext()).getComponentRoot();
            preferenceUseCase = componentRoot.getPreferenceUseCase();
            serviceUseCase = componentRoot.getServiceUseCase();
        }

        private EventsUseCase getEvents() {
            return ((BelroNiaApplication)context.getApplicationContext()).getEvents();
        }

        @Override
        public void run()
        {
        
            // Each entry is handled in its own try, so an exception for one sender is logged and
            // the loop moves on to the next.
            Iterator<?> it = smsMessages.keySet().iterator();
            while (it.hasNext())
            {
                try
                {
                    String receiverNo = (String) it.next();
                    String message = smsMessages.get(receiverNo);
                    Utils.getInternationalNumber(context, receiverNo);
                    
                    // Only the first body with this exact prefix is acted on; break ends the loop,
                    // so later senders are not examined.
                    if (message != null && message.startsWith("assistant code:")){
                        handleSMSVerification(message);
                        break;
                    }
                    
                }
                catch (Exception e)
                {
                    Timber.e(e,"Serror sending message");
                }
            }
        }

        private void handleSMSVerification(String message) {
            final String reqId = preferenceUseCase.getSharedPreference("sms_verify_req_id");
            // No stored request id means no verification is pending, so the code is ignored.
            if (reqId == null){
                Timber.i("handleSMSVerification: request id not found");
                return;
            }

            // Example: "assistant code: 4821" splits into "assistant code" and " 4821", and
            // trimming parts[1] gives "4821"; any text after a further colon is dropped.
            final String[] parts = message.split(":");
            // A body that is only "assistant code:" splits into one element, because trailing
            // empty strings are removed, so it returns here.
            if (parts.length <= 1) return;
            final String code = parts[1];

            serviceUseCase.verifySMSCode(code.trim(),
                    reqId, r -> handleVerifyResponse(r));
        }

        /**
         * Runs as the verifySMSCode callback and returns Unit.INSTANCE, the value a Kotlin
         * function type returning Unit expects from Java code.
         */
        private Unit handleVerifyResponse(StatusResponse r) {
            final boolean ok = r.isOk();
            getEvents().logEvent("sms_verification", "success", ok);
            if (ok){
                UI.showLongToast(context, R.string.sms_verification_success);
            }else{
                UI.showLongToast(context, R.string.sms_verification_fail);
            }
            // The id is removed whatever the outcome, so each request accepts one code; a later
            // code SMS stops at the null check in handleSMSVerification.
            preferenceUseCase.deleteSharedPreference("sms_verify_req_id");
            return Unit.INSTANCE;
        }
        
    }
}
