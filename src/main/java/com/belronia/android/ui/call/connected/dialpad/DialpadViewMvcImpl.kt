/*
 * Binds the twelve keypad views and the input TextView and turns each key tap into a DialpadButton
 * value that is sent to every registered listener. Digit keys map to NUMBER with their digit, and
 * the star and hash keys map to STAR and HASH. The click handlers only report presses and never
 * touch the input field, so the listener has to set text for the typed sequence to show on screen.
 */
package com.belronia.android.ui.call.connected.dialpad

import android.view.View
import android.widget.TextView
import com.belronia.android.R
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl

class DialpadViewMvcImpl (override val rootView: View) : ObservableViewMvcImpl<DialpadViewMvc.Listener>(), DialpadViewMvc {

    /**
     * Each key view is looked up once, during construction, so every one of these ids must exist
     * in the inflated layout.
     */
    private val button1: View = findViewById(R.id.button1)
    private val button2: View = findViewById(R.id.button2)
    private val button3: View = findViewById(R.id.button3)
    private val button4: View = findViewById(R.id.button4)
    private val button5: View = findViewById(R.id.button5)
    private val button6: View = findViewById(R.id.button6)
    private val button7: View = findViewById(R.id.button7)
    private val button8: View = findViewById(R.id.button8)
    private val button9: View = findViewById(R.id.button9)
    private val button0: View = findViewById(R.id.button0)
    private val buttonStar: View = findViewById(R.id.buttonStar)
    private val buttonHash: View = findViewById(R.id.buttonHash)

    private val dialPadInputText: TextView = findViewById(R.id.textDialpadInput)

    /**
     * Each tap builds a new value. Because these are data classes, two taps of the same key give
     * equal values, for example NUMBER(5) == NUMBER(5).
     */
    init {
        button1.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 1))
            }
        }
        button2.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 2))
            }
        }
        button3.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 3))
            }
        }
        button4.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 4))
            }
        }
        button5.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 5))
            }
        }
        button6.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 6))
            }
        }
        button7.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 7))
            }
        }
        button8.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 8))
            }
        }
        button9.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 9))
            }
        }
        button0.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(NUMBER(number = 0))
            }
        }
        buttonStar.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(STAR())
            }
        }
        buttonHash.setOnClickListener {
            for (listener in listeners) {
                listener.onButtonNumberClicked(HASH())
            }
        }
    }

    /**
     * Reads and writes go straight to the on-screen TextView, so that field is the only store of
     * the typed input. The getter converts its CharSequence to a String.
     */
    override var text: String
        get() = dialPadInputText.text.toString()
        set(value) { dialPadInputText.text = value }
}
