package com.belronia.android.editors

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import android.widget.EditText
import com.belronia.android.R
import com.belronia.android.ui.editor.EditorActivity
import com.belronia.android.ui.editor.EditorScreenerActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class EditorTest {

    /** The call wheel's first action is renamed, previewed by speech, and saved to Firestore. */
    @Test
    fun callActionIsRenamedPreviewedAndSaved() {
        val account = SignedIn("editor")
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        // As EditorActivity.newInstance(context) starts it.
        val intent = Intent(RuntimeEnvironment.getApplication(), EditorActivity::class.java)
        val activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        waitFor("the call actions") { activity.findViewById<View>(R.id.circle_menu).visibility == View.VISIBLE }
        val page0 = activity.supportFragmentManager.fragments
            .first { it.arguments?.getInt("section_number") == 0 && it.view != null }
        val title = page0.requireView().findViewById<EditText>(R.id.edit_title)

        title.setText("Greet")
        activity.findViewById<View>(R.id.play_btn).performClick()
        waitFor("the spoken preview") { players.any { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } }

        activity.findViewById<View>(R.id.save_btn).performClick()
        val actions = FirebaseFirestore.getInstance().collection("account").document(account.accountId).collection("actions")
        var saved = emptyList<Pair<Number, Any?>>()
        waitFor("the actions saved") {
            val task = actions.get()
            if (task.isComplete) saved = task.result!!.map { (it.get("pos") as Number) to it.get("title") }
            saved.isNotEmpty()
        }
        assertEquals("Greet", saved.minByOrNull { it.first.toInt() }!!.second)
        assert(activity.isFinishing)
    }

    /** Screener wheel: Back without edits leaves at once; Save stores the loaded actions. */
    @Test
    fun screenerActionsAreSavedWithoutAskingWhenUnchanged() {
        val account = SignedIn("screener")
        val intent = Intent(RuntimeEnvironment.getApplication(), EditorScreenerActivity::class.java)
        val first = Robolectric.buildActivity(EditorScreenerActivity::class.java, intent).setup().get()
        waitFor("the screener actions") { first.findViewById<View>(R.id.circle_menu).visibility == View.VISIBLE }
        first.findViewById<View>(R.id.editor_back_button).performClick()
        assert(first.isFinishing) { "Back without edits asked about unsaved changes" }

        val activity = Robolectric.buildActivity(EditorScreenerActivity::class.java, intent).setup().get()
        waitFor("the screener actions") { activity.findViewById<View>(R.id.circle_menu).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.save_btn).performClick()
        val actions = FirebaseFirestore.getInstance().collection("account").document(account.accountId).collection("screenActions")
        waitFor("the screener actions saved") { actions.get().let { it.isComplete && it.result!!.count() > 0 } }
        assert(activity.isFinishing)
    }
}
