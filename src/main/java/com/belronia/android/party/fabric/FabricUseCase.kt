/*
 * Abstracts crash-report context, covering user identity, session flags and exception recording,
 * behind one interface.
 */
package com.belronia.android.party.fabric

interface FabricUseCase {
  fun init()

  fun setLastActivity(activity: String?)
  fun setUserEmail(email: String?)
  fun setUserId(id: String?)
  fun setUserName(name: String?)
  fun setTwilioOnline(online: Boolean)
  fun setSignedIn(signedIn: Boolean)

  fun logException(t: Throwable?)
}
