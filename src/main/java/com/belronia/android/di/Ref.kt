/*
 * Each call reruns the stored lambda; nothing is cached between calls.
 */
package com.belronia.android.di

class Ref<T>(
        private val listener: () -> T
) {

    operator fun invoke() = listener()
}
