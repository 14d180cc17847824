/*
 * Base for fragments: it gives subclasses the host activity's component roots and events, plus a
 * disposables container of their own. act is set in onCreate, and every root-backed property casts
 * it to BaseActivity, so these properties may only be read after onCreate and only in a
 * BaseActivity host.
 */
package com.belronia.android.ui.base

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.di.BoundComponentRoot
import com.belronia.android.di.ComponentRoot
import com.belronia.android.di.ViewMvcFactory
import com.belronia.android.party.events.EventsUseCase

open class BaseFragment : Fragment() {
    lateinit var act: Activity
    protected val componentRoot: ComponentRoot by lazy { (act as BaseActivity).componentRoot }
    protected val boundComponentRoot: BoundComponentRoot by lazy { (act as BaseActivity).boundComponentRoot }
    /**
     * Events come from the application-wide root here, while BaseActivity reads them from its
     * bound root.
     */
    protected val events: EventsUseCase by lazy { componentRoot.events }
    /**
     * The fragment's own container, so subscriptions end when the fragment is destroyed.
     */
    protected val compositeDisposable: RxDisposables by lazy { RxDisposables() }
    protected val viewMvcFactory: ViewMvcFactory
        get() = componentRoot.viewMvcFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        act = requireActivity()
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy, whereas BaseActivity disposes after.
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
