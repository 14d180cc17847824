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
    private var userImageUrl: String? = null

    override fun getUserImageUrl(): String? = userImageUrl

    override fun getUserName(): String? = preferenceUseCase.getSharedPreference("name", null)

    override fun setUserName(userName: String?) = preferenceUseCase.setSharedPreference("name", userName)

    override fun getUserFullName(): String? = preferenceUseCase.getSharedPreference("user_full_name")

    override fun getUserEmail(): String? = preferenceUseCase.getSharedPreference("email", null)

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
