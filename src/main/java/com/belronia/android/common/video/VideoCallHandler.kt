/*
 * Callbacks for call-state changes, each naming the room and, apart from answer and rejection, the
 * caller.
 */
package com.belronia.android.common.video

interface VideoCallHandler {
    // call states
    fun incomingCall(from: String, room: String)
    fun ringingCall(from: String, room: String)
    fun hangupCall(from: String, room: String)
    fun answerCall(room: String)
    fun rejectedCall(room: String)
}
