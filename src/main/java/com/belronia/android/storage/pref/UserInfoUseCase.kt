package com.belronia.android.storage.pref

import android.graphics.Bitmap

interface UserInfoUseCase {
    var userName: String?
    val userFullName: String?
    val userEmail: String?
    val userImageUrl: String?

    fun getUserImage(listener: (Result?) -> Unit) // Async operations
    
    data class Result (
            val bitmap: Bitmap,
            val url: String
    )
}
