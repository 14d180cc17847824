/*
 * Forwards user details, session flags and exceptions to the FirebaseCrashlytics singleton so
 * later crash reports carry them. Setters that take nullable values do nothing on null, which
 * leaves any earlier value in place.
 */
package com.belronia.android.party.fabric

import com.google.firebase.crashlytics.FirebaseCrashlytics

class FabricUseCaseImpl : FabricUseCase {
  /**
   * Reports the user as signed out until a later setSignedIn(true) call.
   */
  override fun init() {
    setSignedIn(false)
  }

  override fun setLastActivity(activity: String?) {
    activity?.let {
      FirebaseCrashlytics.getInstance().setCustomKey("", it)
    }
  }

  override fun setUserEmail(email: String?) {
    email?.let {
      FirebaseCrashlytics.getInstance().setCustomKey("user_email", it)
    }
  }

  override fun setUserId(id: String?) {
    id?.let {
      // Uses the Crashlytics user identifier instead of a custom key.
      FirebaseCrashlytics.getInstance().setUserId(it)
    }
  }

  override fun setUserName(name: String?) {
    name?.let {
      FirebaseCrashlytics.getInstance().setCustomKey("username", it)
    }
  }

  override fun setTwilioOnline(online: Boolean) {
    FirebaseCrashlytics.getInstance().setCustomKey("twilio_online", online)
  }

  override fun setSignedIn(signedIn: Boolean) {
    FirebaseCrashlytics.getInstance().setCustomKey("signed_in", signedIn)
  }

  override fun logException(t: Throwable?) {
    t?.let {
      FirebaseCrashlytics.getInstance().recordException(it)
    }
  }
}
