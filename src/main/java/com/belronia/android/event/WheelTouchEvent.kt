/*
 * Holds no state; with no data modifier, equality is by identity.
 */
package com.belronia.android.event

class WheelTouchEvent
