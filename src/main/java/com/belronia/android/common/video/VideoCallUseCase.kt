package com.belronia.android.common.video

/**
 * Responsible for video call management.
 */
interface VideoCallUseCase {
    /**
     * Does device support video calls and can we use them.
     */
    val canUse: Boolean

    /**
     * The parameter is nullable, so a handler can be cleared.
     */
    fun setHandler(handler: VideoCallHandler?)

    // call commands
    fun startCall(number: String)
    fun ringingCall(from: String, room: String)
    fun hangupCall(from: String, room: String)
    fun incomingCall(from: String, room: String)
    /**
     * Unlike VideoCallHandler.answerCall, this takes the caller as well as the room.
     */
    fun answerCall(from: String, room: String)
    fun rejectedCall(room: String)
}
