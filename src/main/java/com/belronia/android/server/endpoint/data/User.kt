/*
 * Holds one user's profile and phone-feature flags as an immutable value with a hand-written
 * string form.
 */
package com.belronia.android.server.endpoint.data

data class User(val name: String?,
                val fullName: String,
                val email: String,
                val age: Int,
                val gender: Gender,
                val picture: String,
                val callForwarding: Boolean,
                private val voicemail: Boolean,
                val hasPin: Boolean) {

    /**
     * Lists every constructor property in declaration order, including the private voicemail flag;
     * a null name prints as null.
     */
    override fun toString(): String {
        return "User(name=$name, fullName=$fullName, email=$email, age=$age, gender=$gender, picture=$picture, callForwarding=$callForwarding, voicemail=$voicemail, hasPin=$hasPin)"
    }
}
