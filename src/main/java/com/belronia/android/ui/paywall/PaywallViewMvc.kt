/*
 * Defines the paywall screen's view contract. Callers register a Listener through the observable
 * base to receive taps and switch changes, and they drive the screen through setters for
 * visibility, enabled state and text. Events flow out through Listener, and state flows in through
 * the setters.
 */
package com.belronia.android.ui.paywall

import androidx.annotation.StringRes
import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface PaywallViewMvc : ObservableViewMvc<PaywallViewMvc.Listener> {
    interface Listener {
        fun onAnnualBtnClicked()
        fun onCloseBtnClicked()
        fun onContinueLeftBtnClicked()
        fun onContinueRightBtnClicked()
        fun onMonthlyBtnClicked()
        /**
         * In PaywallViewMvcImpl, isPremium is the inverse of the switch's raw on state, so
         * listeners get the premium meaning and not the switch position.
         */
        fun onPremiumToggleSwitched(isPremium: Boolean)
        fun onRetryBtnClicked()
    }

    /**
     * In PaywallViewMvcImpl this is true only while the premium content is VISIBLE. INVISIBLE and
     * GONE both read as false.
     */
    val contentPremiumVisible: Boolean

    fun fadeInCloseBtn(duration: Int)
    fun setCloseBtnVisible(visible: Boolean)
    fun setContentLiteVersionAdFreeVisible(visible: Boolean)
    fun setContentLiteVersionVisible(visible: Boolean)
    fun setContentSwitchIsPremium(isPremium: Boolean)
    fun setContentPremiumVisible(visible: Boolean)
    fun setLeftButtonFeeText(text: String?)
    fun setPaywallAnnualBtnEnabled(enabled: Boolean)
    fun setPaywallAnnualBtnVisible(visible: Boolean)
    fun setPaywallBestDealTextVisible(visible: Boolean)
    fun setPaywallContinueLeftBtnVisible(visible: Boolean)
    fun setPaywallContinueRightBtnVisible(visible: Boolean)
    fun setPaywallMonthlyBtnEnabled(enabled: Boolean)
    fun setPaywallMonthlyBtnVisible(visible: Boolean)
    fun setRetryBtnVisible(visible: Boolean)
    fun setRightButtonFeeText(text: String?)
    fun setSaveText(value: String)
    fun setSaveTextVisible(visible: Boolean)
    fun setSubTitleText(value: String)
    fun setSubTitleVisible(visible: Boolean)
    fun setSwitchVisible(visible: Boolean)
    fun setTermsText(value: CharSequence)

    /**
     * Takes a string resource id, which PaywallViewMvcImpl resolves to text through its context.
     */
    fun setTitleText(@StringRes resId: Int)
}
