/*
 * Inflates the paywall layout, looks up its views once, and forwards each click and switch toggle
 * to every registered listener. Callers then push state through the setters, which change only
 * text, enabled flags or visibility. The class keeps no state of its own beyond the widgets. Most
 * hide calls use INVISIBLE, so the layout keeps its space. The retry button and the subtitle use
 * GONE instead.
 */
package com.belronia.android.ui.paywall

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.Group
import com.belronia.android.R
import com.belronia.android.common.anim.AnimationUtils
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl
import com.github.angads25.toggle.widget.LabeledSwitch

class PaywallViewMvcImpl(
    inflater: LayoutInflater,
    parent: ViewGroup?,
) : ObservableViewMvcImpl<PaywallViewMvc.Listener>(),
    PaywallViewMvc {

    /**
     * Inflated with the parent's layout params but not attached; whoever takes rootView adds it
     * to the hierarchy.
     */
    override val rootView: ViewGroup = inflater.inflate(
        R.layout.paywall_main, parent, false
    ) as ViewGroup
    /**
     * Every lookup runs as a property initializer during construction. If the layout lacks one of
     * these ids, findViewById returns null, and assigning it to a non-null property fails right
     * there.
     */
    private val closeBtn: View = rootView.findViewById(R.id.paywall_close_btn)
    private val titleView: TextView = rootView.findViewById(R.id.paywall_title)
    private val subTitleView: TextView = rootView.findViewById(R.id.paywall_sub_title)
    private val switchView: LabeledSwitch = rootView.findViewById(R.id.paywall_switch)
    private val switchGroup: Group = rootView.findViewById(R.id.paywall_switch_group)

    private val contentPremium: View = rootView.findViewById(R.id.paywall_list_premium)
    private val contentLiteVersion: View = rootView.findViewById(R.id.paywall_list_lite_version)
    private val contentLiteVersionAdFree: View = rootView.findViewById(R.id.paywall_list_lite_version_ad_free)

    private val annualFeeSubText: TextView = rootView.findViewById(R.id.paywall_annual_fee_paywall_sub)
    private val monthlyFeeSubText: TextView = rootView.findViewById(R.id.paywall_monthly_fee_paywall_sub)
    /**
     * Same id as annualBtn, so both fields point to one view: the click listener set here and the
     * enabled/visibility setters on annualBtn act on the same widget.
     */
    private val annualLayout: ViewGroup = rootView.findViewById(R.id.paywall_annual_btn)
    /**
     * Same id as monthlyBtn, so clicks, enabling and visibility all concern one view.
     */
    private val monthlyLayout: ViewGroup = rootView.findViewById(R.id.paywall_monthly_btn)
    private val termsTextView: TextView = rootView.findViewById(R.id.paywall_terms)
    private val saveAnnuallyText: TextView = rootView.findViewById(R.id.paywall_save_annually)
    private val annualBtn: ViewGroup = rootView.findViewById(R.id.paywall_annual_btn)
    private val monthlyBtn: ViewGroup = rootView.findViewById(R.id.paywall_monthly_btn)
    private val bestDealText: TextView = rootView.findViewById(R.id.paywall_best_deal)
    private val continueLeftBtn: ViewGroup = rootView.findViewById(R.id.paywall_continue_left_btn)
    private val continueRightBtn: ViewGroup = rootView.findViewById(R.id.paywall_continue_right_btn)
    private val retryBtn: ViewGroup = rootView.findViewById(R.id.paywall_retry)

    /**
     * Each handler reads listeners when the click happens, so listeners registered after
     * construction still receive events.
     */
    init {
        closeBtn.setOnClickListener {
            listeners.forEach { it.onCloseBtnClicked() }
        }
        annualLayout.setOnClickListener {
            listeners.forEach { it.onAnnualBtnClicked() }
        }
        monthlyLayout.setOnClickListener {
            listeners.forEach { it.onMonthlyBtnClicked() }
        }
        continueLeftBtn.setOnClickListener {
            listeners.forEach { it.onContinueLeftBtnClicked() }
        }
        continueRightBtn.setOnClickListener {
            listeners.forEach { it.onContinueRightBtnClicked() }
        }
        retryBtn.setOnClickListener {
            listeners.forEach { it.onRetryBtnClicked() }
        }
        // The raw switch state is inverted before dispatch. Turning the switch on reports
        // onPremiumToggleSwitched(false), and turning it off reports true.
        switchView.setOnToggledListener { _, isOn ->
            listeners.forEach { it.onPremiumToggleSwitched(isPremium(isOn)) }
        }
        // Without this movement method, clickable spans inside the CharSequence passed to
        // setTermsText would not react to taps. Plain strings show no links either way.
        termsTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    override val contentPremiumVisible: Boolean
        get() = contentPremium.visibility == View.VISIBLE

    /**
     * INVISIBLE keeps the close button's space in the layout, so nearby views do not shift when it
     * reappears or fades in.
     */
    override fun setCloseBtnVisible(visible: Boolean) {
        closeBtn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setContentLiteVersionAdFreeVisible(visible: Boolean) {
        contentLiteVersionAdFree.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setContentLiteVersionVisible(visible: Boolean) {
        contentLiteVersion.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Uses the same inversion as the toggle callback: passing true (premium) turns the switch off.
     */
    override fun setContentSwitchIsPremium(isPremium: Boolean) {
        switchView.isOn = isPremium(isPremium)
    }

    override fun setContentPremiumVisible(visible: Boolean) {
        contentPremium.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The left fee text goes to the annual sub-label, and setRightButtonFeeText fills the monthly
     * one.
     */
    override fun setLeftButtonFeeText(text: String?) {
        annualFeeSubText.text = text
    }

    /**
     * A disabled view does not deliver clicks, so onAnnualBtnClicked stops firing while this is
     * false.
     */
    override fun setPaywallAnnualBtnEnabled(enabled: Boolean) {
        annualBtn.isEnabled = enabled
    }

    override fun setPaywallAnnualBtnVisible(visible: Boolean) {
        annualBtn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setPaywallBestDealTextVisible(visible: Boolean) {
        bestDealText.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setPaywallContinueLeftBtnVisible(visible: Boolean) {
        continueLeftBtn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setPaywallContinueRightBtnVisible(visible: Boolean) {
        continueRightBtn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setPaywallMonthlyBtnEnabled(enabled: Boolean) {
        monthlyBtn.isEnabled = enabled
    }

    override fun setPaywallMonthlyBtnVisible(visible: Boolean) {
        monthlyBtn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * GONE, unlike most setters here, removes the retry button's space from the layout, so
     * surrounding constrained views can move.
     */
    override fun setRetryBtnVisible(visible: Boolean) {
        retryBtn.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setRightButtonFeeText(text: String?) {
        monthlyFeeSubText.text = text
    }

    override fun setSaveText(value: String) {
        saveAnnuallyText.text = value
    }

    override fun setSaveTextVisible(visible: Boolean) {
        saveAnnuallyText.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setSubTitleText(value: String) {
        subTitleView.text = value
    }

    /**
     * Also GONE, so hiding the subtitle collapses its space instead of leaving a gap.
     */
    override fun setSubTitleVisible(visible: Boolean) {
        subTitleView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Acts on the ConstraintLayout Group, which applies the visibility to every view it
     * references, not just switchView.
     */
    override fun setSwitchVisible(visible: Boolean) {
        switchGroup.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setTermsText(value: CharSequence) {
        termsTextView.text = value
    }

    // The switch is "on" for the lite side, so the premium state is its inverse.
    private fun isPremium(isLite: Boolean) = isLite.not()
    /**
     * Resolves the resource through context and delegates to the String overload below.
     */
    override fun setTitleText(@StringRes resId: Int) {
        setTitleText(context.getString(resId))
    }

    /**
     * Not part of PaywallViewMvc, so only callers holding the concrete type can pass a String
     * directly.
     */
    fun setTitleText(value: String) {
        titleView.text = value
    }

    /**
     * Sets no visibility itself. It only starts the fade on closeBtn with the given duration.
     */
    override fun fadeInCloseBtn(duration: Int) {
        AnimationUtils.applyFadeInAnimation(closeBtn, duration)
    }

}
