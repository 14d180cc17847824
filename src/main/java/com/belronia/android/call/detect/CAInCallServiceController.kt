/*
 * Declares a controller class that has no members or behaviour.
 */
package com.belronia.android.call.detect

class CAInCallServiceController
