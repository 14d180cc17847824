/*
 * Implements video calls as no-ops: canUse always reports false, setHandler keeps nothing, and
 * every call command returns without effect.
 */
package com.belronia.android.common.video

class VideoCallUseCaseStub : VideoCallUseCase {

    override val canUse: Boolean
        get() = false

    override fun setHandler(handler: VideoCallHandler?) {
    }

    override fun startCall(number: String) {
    }

    override fun ringingCall(from: String, room: String) {}
    override fun hangupCall(from: String, room: String) {}
    override fun incomingCall(from: String, room: String) {}
    override fun answerCall(from: String, room: String) {}
    override fun rejectedCall(room: String) {}
}
