/*
 * Declares the root Android view that each view wrapper exposes.
 */
package com.belronia.libs.recover.common.observable

import android.view.View

interface ViewMvc {
    val rootView: View
}
