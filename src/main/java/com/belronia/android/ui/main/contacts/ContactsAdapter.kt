/*
 * Shows a searchable contacts list in a RecyclerView, reading each row from ContactsCursorUseCase
 * by position and passing that use case's sections through for fast scrolling via SectionIndexer.
 * Binding a row fills in the name, the formatted first number and an avatar, which is a cached
 * bitmap, one loaded on a worker thread, or a coloured circle with initials. It also attaches
 * click listeners for call, video call, SMS and contact info. The three actions go through
 * callNumber, videoCallNumber and sendSms, which clear the main activity's search box and then
 * either act on the single matching number or show a picker dialog. The services come from the
 * host activity's component roots during construction, so the adapter can only be built once the
 * fragment is attached; a row click reveals the buttons that suit the contact's numbers.
 */
package com.belronia.android.ui.main.contacts

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.common.anim.AnimationUtils
import com.belronia.android.common.contact.BoundContactAccess
import com.belronia.android.common.contact.ContactsCursorUseCase
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.common.video.VideoCallUseCase
import com.belronia.android.data.ContactDetails
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.module.ModuleUseCase
import com.belronia.android.module.di.VideoModule
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.belronia.android.ui.menu.MenuClickListener
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.device.dialer.BoundCallUseCase

import org.apache.commons.lang3.text.WordUtils

/**
 * The fragment is kept for context-menu registration and for the lazy events lookup; everything
 * else goes through the activity captured below.
 */
class ContactsAdapter(
    private val mFragment: Fragment
) : RecyclerView.Adapter<ContactsAdapter.ViewHolder>(), SectionIndexer {

    /**
     * Only the root view is held, so every bind looks up the child views again by id.
     */
    inner class ViewHolder(val mainView: View) : RecyclerView.ViewHolder(mainView)

    /**
     * Stays null until getEvents first finds an events use case; a click that comes before then
     * just skips logging.
     */
    private var events: EventsUseCase? = null

    /**
     * The activity is captured once, at construction. The fragment must already be attached to a
     * BaseActivity whose application is a BelroNiaApplication. Otherwise the casts below
     * throw while the adapter is being built.
     */
    private val activity: Activity? = mFragment.activity

    /**
     * The contacts cursor comes from the application-level component root, while most of the other
     * services below come from the activity's bound component root.
     */
    private val contactsCursorUseCase: ContactsCursorUseCase =
        ((activity?.applicationContext) as BelroNiaApplication)
            .componentRoot
            .contactsCursorUseCase

    private val contactAccess: BoundContactAccess =
        (activity as BaseActivity).boundComponentRoot.boundContactAccess

    private val pictureUseCase: PictureUseCase =
        (activity as BaseActivity).boundComponentRoot.pictureUseCase

    private val featureUseCase: FeatureUseCase =
        (activity as BaseActivity).boundComponentRoot.featureUseCase

    /**
     * Only the module is stored here; the videoCallUseCase getter further down pulls the use case
     * out of it on each access.
     */
    private val videoModule: VideoModule =
        (activity as BaseActivity).componentRoot.videoModule

    private val moduleUseCase: ModuleUseCase =
        (activity as BaseActivity).boundComponentRoot.moduleUseCase

    private val callUseCase: BoundCallUseCase =
        (activity as BaseActivity).boundComponentRoot.callUseCase

    /**
     * When the contact has exactly one number it is dialled straight away; otherwise a dialog
     * lists every number and the chosen one is dialled.
     */
    private fun callNumber(details: ContactDetails?) {
        if (details == null) return
        activity?.apply {
            // Only the main activity has the search box, so hosting in any other activity skips
            // this clearing step.
            if (this is BelroNiaMainActivity) {
                this.searchText.setText("")
                this.searchText.clearFocus()
            }
            if (details.numbers.size == 1) {
                callUseCase.callNumber(details.numbers[0].number)
            } else {
                // The items come from getNumbers, which walks details.numbers in the same order,
                // so the clicked index `which` points at the matching entry in details.numbers.
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setItems(
                    getNumbers(details),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            callUseCase.callNumber(details.numbers[which].number)
                            dialog.dismiss()
                        }
                    }
                )
                alertDialog.create().show()
            }
        }
    }

    /**
     * Rebinds a recycled row completely: texts, avatar, tags, transition name and all five click
     * listeners are replaced on each call, so nothing from an earlier contact is left behind.
     */
    private fun getContactsView(
        position: Int,
        contactDetails: ContactDetails,
        holder: ViewHolder
    ): View {
        val itemView: View = holder.mainView
        val name = itemView.findViewById<TextView>(R.id.contactName)
        val numberView = itemView.findViewById<TextView>(R.id.detailsNumberText)
        val callView = itemView.findViewById<ImageButton>(R.id.callNumberListButton)
        val videoCallView = itemView.findViewById<ImageButton>(R.id.videoCallNumberListButton)
        val smsView: ImageButton = itemView.findViewById<ImageButton>(R.id.smsListButton)
        val infoButton = itemView.findViewById<ImageButton>(R.id.infoListButton)
        val contactImage = itemView.findViewById<ImageView>(R.id.imageUser)
        val contactInitials = itemView.findViewById<TextView>(R.id.imageInitials)
        // Unique per contact, for example id 42 gives "call_42"; it is set as the avatar's
        // transition name.
        val callTransition = "call_${contactDetails.id}"
        // Holds the pretty form of the first number's trimmed value, or "" when there are no
        // numbers, no activity, or when formatting returns null.
        val number = activity?.application?.let {
            if (contactDetails.numbers.isEmpty()
                || contactDetails.numbers.size == 0
            )
                ""
            else
                Utils.getPrettyNumber(it, contactDetails.numbers[0].numberTrimmed) ?: ""
        } ?: ""

        // The row tag holds the bound contact, and the row is registered again for the fragment's
        // context menu on every bind.
        itemView.tag = contactDetails

        mFragment.registerForContextMenu(itemView)

        // The avatar's tag is set right after setContactImage starts. The worker-thread path in
        // setContactImage reads this tag later on the UI thread to check that the row still shows
        // this contact.
        contactImage?.apply {
            setContactImage(this, contactInitials, contactDetails, position)
            tag = contactDetails
            transitionName = callTransition
        }

        // capitalizeFully lowercases and then capitalises each word, so "ANNA de la CRUZ" shows as
        // "Anna De La Cruz"; a null name shows as empty.
        name.text = contactDetails.name?.let {
            WordUtils.capitalizeFully(it) ?: ""
        } ?: ""

        numberView.text = number

        infoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.openIdInContactsWithError(activity, contactDetails.id)
            }
        })

        videoCallView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Each action logs its own event name before acting; if no events use case is
                // available the log call is skipped.
                getEvents()?.logEvent("contacts_video_call_number")
                videoCallNumber(contactDetails)
            }
        })

        callView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getEvents()?.logEvent("contacts_call_number")
                AnimationUtils.applyFadeInAnimation(view)
                callNumber(contactDetails)
            }
        })

        smsView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getEvents()?.logEvent("contacts_sms")
                sendSms(contactDetails)
            }
        })

        // A row click is handed to MenuClickListener together with a callback that sets which
        // action buttons this contact's row shows.
        itemView.setOnClickListener(MenuClickListener(itemView, {
            setMenuVisible(itemView, contactDetails)
        }))

        return itemView
    }

    /**
     * The safe cast returns null instead of throwing when the activity is gone or of another type,
     * and the lookup is retried on every call while the cached value is still null.
     */
    private fun getEvents(): EventsUseCase? {
        if (events == null) {
            events = (mFragment.activity as? BaseActivity)?.boundComponentRoot?.events
        }
        return events
    }

    /**
     * Keeps only the numbers that Utils.isMobileNumber accepts, in their original order; a null
     * contact gives an empty array.
     */
    private fun getMobileNumbers(details: ContactDetails?): Array<ContactDetails.ContactNumber> {
        val list: MutableList<ContactDetails.ContactNumber> = ArrayList()
        if (details == null || details.numbers == null) {
            return list.toTypedArray()
        }
        for (number in details.numbers) {
            if (!Utils.isMobileNumber(number.number)) continue
            list.add(number)
        }
        return list.toTypedArray()
    }

    /**
     * Builds one label per mobile number, in the same order as getMobileNumbers, so that
     * videoCallNumber can map a dialog index back to a number. A labelled number reads "<pretty or
     * raw number> (Work)"; an unlabelled one is the pretty number, or "Unknown" when formatting
     * fails.
     */
    private fun getMobileNumbersDisplay(details: ContactDetails?): Array<CharSequence> {
        val list: MutableList<CharSequence> = ArrayList()
        for (number in getMobileNumbers(details)) {
            if (!Utils.isMobileNumber(number.number)) continue
            var displayNumber = Utils.getPrettyNumber(activity, number.number)
            if (Utils.isEmpty(number.label)) {
                if (displayNumber == null) {
                    displayNumber = "Unknown"
                }
                list.add(displayNumber)
            } else {
                list.add("${displayNumber ?: number.number} (" + number.label.toString() + ")")
            }
        }
        return list.toTypedArray()
    }

    /**
     * Uses the same label format as getMobileNumbersDisplay, but over every number, so its indices
     * line up with details.numbers.
     */
    private fun getNumbers(details: ContactDetails?): Array<CharSequence> {
        val list: MutableList<CharSequence> = ArrayList()
        if (details == null || details.numbers == null) {
            return list.toTypedArray()
        }
        for (number in details.numbers) {
            var displayNumber = Utils.getPrettyNumber(activity, number.number)
            if (Utils.isEmpty(number.label)) {
                if (displayNumber == null) {
                    displayNumber = "Unknown"
                }
                list.add(displayNumber)
            } else {
                list.add("${displayNumber ?: number.number} (" + number.label.toString() + ")")
            }
        }
        return list.toTypedArray()
    }

    /**
     * The provider is invoked on every access, so each use fetches the current use case from the
     * video module.
     */
    private val videoCallUseCase: VideoCallUseCase get() = videoModule.videoCallUseCase.invoke()

    /**
     * Reports false when there is no activity, even if the contact does have a mobile number.
     */
    private fun hasMobileNumber(details: ContactDetails?): Boolean {
        if (details == null || activity == null) return false
        for (number in details.numbers) {
            if (!Utils.isMobileNumber(number.number)) continue
            return true
        }
        return false
    }

    /**
     * Like hasMobileNumber, this reports false without an activity; otherwise it is true for any
     * number at all.
     */
    private fun hasNumber(details: ContactDetails?): Boolean {
        if (details == null || activity == null) return false
        val phones = details.numbers
        return phones.isNotEmpty()
    }

    /**
     * Collects the raw mobile number strings and opens SMS directly when there is exactly one;
     * otherwise the dialog lists those raw strings unformatted, and the index picks from the same
     * list.
     */
    private fun sendSms(details: ContactDetails?) {
        if (details == null) return
        activity?.apply {
            if (this is BelroNiaMainActivity) {
                this.searchText.setText("")
                this.searchText.clearFocus()
            }
            val numbers = ArrayList<String>()
            for (cn in details.numbers) {
                if (!Utils.isMobileNumber(cn.number)) continue
                numbers.add(cn.number)
            }
            if (numbers.size == 1) {
                Utils.openSms(activity, numbers[0])
            } else {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setItems(
                    numbers.toTypedArray(),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            Utils.openSms(activity, numbers[which])
                            dialog.dismiss()
                        }
                    }
                )
                alertDialog.create().show()
            }
        }
    }

    /**
     * A supplied bitmap replaces the image and hides the initials. Without one, a coloured circle
     * chosen by position is drawn under the contact's initials; if that circle can't be built, the
     * view keeps its previous image.
     */
    fun setContactBitmap(
        imageView: ImageView,
        contactInitials: TextView?,
        contactDetails: ContactDetails?,
        contactImage: Bitmap?,
        position: Int
    ) {
        if (contactImage != null) {
            imageView.setImageBitmap(contactImage)
            contactInitials?.visibility = View.GONE
        } else {
            val vector: Int = pictureUseCase.getContactColoredCircle(position)
            val b: Bitmap? = pictureUseCase.getBitmapFromXmlResource(vector, false)
            if (b != null) {
                imageView.setImageBitmap(b)
            }
            contactInitials?.text = UI.getInitials(contactDetails)
            contactInitials?.visibility = View.VISIBLE
        }
    }

    private fun setContactImage(
        imageView: ImageView,
        contactInitials: TextView?,
        contactDetails: ContactDetails,
        position: Int
    ) {
        val id = contactDetails.id.toLong()

        // A cache hit sets the avatar synchronously during bind, so the worker-thread path is only
        // taken on a miss.
        val b: Bitmap? = pictureUseCase.getContactBitmapFromCache(id, true, false, 128)
        if (b != null) {
            setContactBitmap(imageView, contactInitials, contactDetails, b, position)
        } else {
            // Not cached: load on a worker thread and apply on the UI thread
            Utils.startThread {
                val contactImage = pictureUseCase.getContactBitmap(id, true, false, 128)
                activity?.runOnUiThread {
                    // This runs after the worker-thread load, so the row may have been rebound by
                    // then; only a row still showing this contact is updated. A null bitmap still
                    // gets the coloured circle and initials.
                    if ((imageView.tag as? ContactDetails)?.id == contactDetails.id) {
                        setContactBitmap(imageView, contactInitials, contactDetails, contactImage, position)
                    }
                }
            }
        }
    }

    /**
     * The info button is always shown. Video call needs a mobile number and a usable video call
     * service, call needs any number, and SMS needs a mobile number. The buttons are then raised
     * in turn, so the video call button ends up on top.
     */
    private fun setMenuVisible(view: View, details: ContactDetails) {
        val callButton = view.findViewById<ImageButton>(R.id.callNumberListButton)
        val videoCallButton = view.findViewById<ImageButton>(R.id.videoCallNumberListButton)
        val smsButton = view.findViewById<ImageButton>(R.id.smsListButton)
        val infoButton = view.findViewById<ImageButton>(R.id.infoListButton)
        infoButton.visibility = View.VISIBLE
        if (hasMobileNumber(details) && videoCallUseCase.canUse) {
            videoCallButton.visibility = View.VISIBLE
        } else {
            videoCallButton.visibility = View.GONE
        }
        callButton.visibility = if (hasNumber(details)) View.VISIBLE else View.GONE
        // This repeats the mobile-number check inline without the activity condition, so SMS
        // visibility depends only on the numbers.
        var hasMobileNumber = false
        for (c in details.numbers) {
            if (Utils.isMobileNumber(c.number)) {
                hasMobileNumber = true
                break
            }
        }
        if (hasMobileNumber) {
            smsButton.visibility = View.VISIBLE
        } else {
            smsButton.visibility = View.GONE
        }
        smsButton.isEnabled = true
        smsButton.bringToFront()
        callButton.bringToFront()
        infoButton.bringToFront()
        videoCallButton.bringToFront()
    }

    /**
     * Both numbers and items are filtered by isMobileNumber in the same order, so the dialog index
     * `which` selects the matching number; a single mobile number starts the call without a
     * dialog.
     */
    private fun videoCallNumber(details: ContactDetails?) {
        if (details == null) return
        activity?.apply {
            if (this is BelroNiaMainActivity) {
                this.searchText.setText("")
                this.searchText.clearFocus()
            }
            val numbers = getMobileNumbers(details)
            if (numbers.size == 1) {
                videoCallUseCase.startCall(numbers[0].number)
            } else {
                val items = getMobileNumbersDisplay(details)
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setItems(
                    items,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            videoCallUseCase.startCall(numbers[which].number)
                            dialog.dismiss()
                        }
                    }
                )
                alertDialog.create().show()
            }
        }
    }

    /**
     * The filter is only passed on to the cursor use case; no change notification is sent from
     * here.
     */
    fun applyFilter(filter: String?) {
        contactsCursorUseCase.applyFilter(filter)
    }

    // At least one row, so the empty placeholder can be shown
    override fun getItemCount(): Int {
        val count = contactsCursorUseCase.count
        return if (count <= 0) 1 else count
    }

    /**
     * Ids start at 1, so position 0 gets id 1.
     */
    override fun getItemId(position: Int): Long {
        return if (itemCount == 0) 0 else (position + 1).toLong()
    }

    // 0 = empty placeholder, 1 = contact row
    override fun getItemViewType(position: Int): Int {
        return if (contactsCursorUseCase.count == 0) 0 else 1
    }

    /**
     * Section lookups are passed straight to the cursor use case, which owns the section index.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
        return contactsCursorUseCase.getPositionForSection(sectionIndex)
    }

    override fun getSectionForPosition(position: Int): Int {
        return contactsCursorUseCase.getSectionForPosition(position)
    }

    override fun getSections(): Array<String> {
        return contactsCursorUseCase.querySections()
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        // Nothing is bound when queryContactDetails returns null, so the holder keeps whatever its
        // inflated layout already shows.
        contactsCursorUseCase.queryContactDetails(position)?.apply {
            getContactsView(position, this, holder)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        // View type 0 inflates the empty placeholder and any other type inflates a contact row;
        // without an activity a bare FrameLayout is used so a holder is still returned.
        return activity?.run {
            val view = if (viewType == 0) {
                layoutInflater.inflate(
                    R.layout.contacts_empty,
                    parent,
                    false
                )
            } else {
                layoutInflater.inflate(
                    R.layout.contact_item,
                    parent,
                    false
                )
            }
            ViewHolder(view)
        } ?: run {
            ViewHolder(FrameLayout(parent.context))
        }
    }
}
