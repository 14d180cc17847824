package com.belronia.android.storage.pref

import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserInfoUseCaseImpl(
        private val preferenceUseCase: PreferenceUseCase,
        internal val firebaseAuthUseCase: FirebaseAuthUseCase,
        private val pictureUseCase: PictureUseCase
) : UserInfoUseCase {
    override var userImageUrl: String? = null
        private set

    override var userName: String?
        get() = preferenceUseCase.getSharedPreference("name", null)
        set(value) = preferenceUseCase.setSharedPreference("name", value)

    override val userFullName: String?
        get() = preferenceUseCase.getSharedPreference("user_full_name")

    override val userEmail: String?
        get () = preferenceUseCase.getSharedPreference("email", null)

    private val userPicture
        get() = preferenceUseCase.getSharedPreference("user_picture")

    private fun secureUserImage(userImageUrl: String?, function: (UserInfoUseCase.Result?) -> Unit){
        if (userImageUrl.isNullOrBlank()) function(null)
        else pictureUseCase.getBitmapFromCacheOrUrl(userImageUrl, true)?.let {
            this.userImageUrl = userImageUrl
            function(UserInfoUseCase.Result(it, userImageUrl)) }
                ?: function(null)
    }

    override fun getUserImage(listener: (UserInfoUseCase.Result?) -> Unit) {
        GlobalScope.launch {
            secureUserImage(firebaseAuthUseCase.photoUrl){
                if (it == null) secureUserImage(userPicture) { result -> listener(result) } // Will be null if everything fails
                else listener(it)
            }
        }
    }
}
