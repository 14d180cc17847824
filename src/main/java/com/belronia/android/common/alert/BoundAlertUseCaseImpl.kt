/*
 * Wraps the inherited alert dialogs so they are only built while the host activity is neither
 * finishing nor destroyed; otherwise the show methods return a DialogFailImpl. It also adds a
 * dialog for composing an SMS to a contact. The init block registers the instance as a lifecycle
 * observer, and on ON_DESTROY it clears the tracked dialogs and disposes the coroutine jobs
 * started by SMS sends. While the user types, the SMS draft is kept in the shared preference
 * "sms_text", and it is deleted when either dialog button is pressed.
 */
package com.belronia.android.common.alert

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.belronia.android.R
import com.belronia.android.common.CoroutineJobs
import com.belronia.android.common.contact.BoundContactAccess
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.libs.recover.common.alert.AlertUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber

class BoundAlertUseCaseImpl
    constructor(
                private val activity: AppCompatActivity,
                private val contactAccess: BoundContactAccess,
                private val pictureUseCase: PictureUseCase,
                preferenceUseCase: PreferenceUseCase,
                private val serviceUseCase: ServiceUseCase) : AlertUseCaseImpl(activity), BoundAlertUseCase, LifecycleObserver {

    // Preference store holding the SMS draft under the key "sms_text".
    private val preferenceUseCase: PreferenceUseCase

    // Collects the jobs returned by sendSmsMessage so that onDestroy can dispose them together.
    private val jobs: CoroutineJobs

    // Checked first by every public show method, so no dialog is built on an activity that is
    // finishing or destroyed.
    private val isActOkay: Boolean
        get() = !activity.isFinishing && !activity.isDestroyed

    init {
        this.preferenceUseCase = preferenceUseCase
        // Registering here is what lets the @OnLifecycleEvent method onDestroy run when the
        // activity reaches ON_DESTROY.
        activity.lifecycle.addObserver(this)
        this.jobs = CoroutineJobs()
    }

    // Builds and shows the SMS dialog for one number, with the contact's picture, name and number
    // in a custom title and an EditText for the message.
    private fun showSmsDialog(phoneContact: String): AlertDialog? {
        val contactDetails = contactAccess.queryContactDetails(phoneContact)
        val editText = EditText(activity)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Saves the draft on every edit but skips empty text, so clearing the field leaves the
            // previous draft stored.
            override fun afterTextChanged(s: Editable) {
                val smsPhrase = s.toString()
                if (!smsPhrase.isEmpty()) {
                    preferenceUseCase.setSharedPreference("sms_text", smsPhrase)
                }
            }
        })
        // Restores a draft left by an earlier dialog that was closed without pressing Send or
        // Cancel, since both buttons delete it.
        val lastSmsText = preferenceUseCase.getSharedPreference("sms_text")
        if (lastSmsText != null) {
            editText.append(lastSmsText)
        }
        editText.minLines = 3

        val inflater = LayoutInflater.from(activity)
        val titleView = inflater.inflate(R.layout.sms_title, null)

        val profileImage = titleView.findViewById<ImageView>(R.id.imageContact)
        // When no bitmap is returned, the image from the sms_title layout stays as it is.
        val contactBitmap = pictureUseCase.getContactBitmap(phoneContact, true, true, 128)
        if (contactBitmap != null) {
            profileImage.setImageBitmap(contactBitmap)
        }

        val textName = titleView.findViewById<TextView>(R.id.textName)
        textName.text = if (contactDetails == null) null else contactDetails.name

        val textNumber = titleView.findViewById<TextView>(R.id.textNumber)
        textNumber.text = phoneContact

        // With a contact named Ann and the number +4512345678 this gives "Ann (+4512345678)"; with
        // no contact details or no name, it is just the number.
        val dialogTitle = contactDetails?.name?.let { "$it ($phoneContact)" } ?: phoneContact
        return AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.send_sms) + " " + dialogTitle)
                .setCustomTitle(titleView)
                .setView(editText)
                .setPositiveButton(R.string.send) { dialog, id ->
                    val smsMessage = editText.text.toString().trim { it <= ' ' }
                    // The draft is deleted before the empty check, so pressing Send with a blank
                    // or whitespace-only message still discards it; the trim drops every char up
                    // to and including the space.
                    preferenceUseCase.deleteSharedPreference("sms_text")
                    if (smsMessage.isEmpty()) {
                        return@setPositiveButton
                    }

                    // A failed send is only logged, and the user is not told.
                    jobs.add(serviceUseCase.sendSmsMessage(smsMessage, phoneContact) { res ->
                        if (!res.isOk) {
                            Timber.e(res.toString())
                        }
                    })
                }.setNegativeButton(android.R.string.cancel) { dialog, id -> preferenceUseCase.deleteSharedPreference("sms_text") }.show()
    }

    // Runs on ON_DESTROY: the inherited clearDialogs is called first, then the pending send jobs
    // are disposed.
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        clearDialogs()
        jobs.dispose()
    }

    override fun showDialog(title: String?, message: String, icon: Int): AlertUseCase.Dialog {
        return if (isActOkay) super.showDialog(title, message, icon) else DialogFailImpl()
    }

    // Does nothing on an unusable activity; otherwise the shown dialog is passed to the inherited
    // add so it is among the dialogs cleared in onDestroy.
    override fun showSmsAlertDialog(address: String) {
        if (!isActOkay) {
            return
        }
        val dialog = showSmsDialog(address)
        if (dialog != null) {
            add(dialog)
        }
    }

    override fun showDialog(title: Int, message: Int, icon: Int): AlertUseCase.Dialog {
        return if (isActOkay) super.showDialog(title, message, icon) else DialogFailImpl()
    }

    override fun showDialog(title: Int, view: View, icon: Int): AlertUseCase.Dialog {
        return if (isActOkay) super.showDialog(title, view, icon) else DialogFailImpl()
    }

    private class DialogFailImpl : com.belronia.libs.recover.common.alert.AlertUseCaseImpl.DialogFailImpl()
}
