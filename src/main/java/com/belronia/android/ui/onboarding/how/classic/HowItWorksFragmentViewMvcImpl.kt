/*
 * Wraps one inflated onboarding page that shows a title, a description and an image, and lets
 * callers fill each of them either from a ready value or from a resource id. The root is declared
 * before the view lookups, because Kotlin runs property initializers in declaration order.
 */
package com.belronia.android.ui.onboarding.how.classic

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belronia.android.R
import com.belronia.libs.recover.common.observable.ViewMvcImpl

class HowItWorksFragmentViewMvcImpl(
        inflater: LayoutInflater,
        parent: ViewGroup?
) : ViewMvcImpl(),
        HowItWorksFragmentViewMvc {


    /**
     * Inflated with attachToRoot false, so whoever owns this view must add rootView to a parent
     * itself.
     */
    override val rootView: ViewGroup = inflater.inflate(R.layout.content_how_it_works_view, parent, false) as ViewGroup

    private val titleView: TextView = findViewById(R.id.welcome_title)
    private val descriptionView: TextView = findViewById(R.id.welcome_description)
    private val imageView: ImageView = findViewById(R.id.welcome_image)


    /**
     * Passing null clears the image. The String overloads below likewise show no text for null.
     */
    override fun setImage(drawable: Drawable?) {
        imageView.setImageDrawable(drawable)
    }

    override fun setTitle(title: String?) {
        titleView.text = title
    }

    override fun setDescription(description: String?) {
        descriptionView.text = description
    }

    override fun setImage(resId: Int) {
        imageView.setImageResource(resId)
    }

    override fun setTitle(resId: Int) {
        titleView.setText(resId)
    }

    override fun setDescription(resId: Int) {
        descriptionView.setText(resId)
    }

}
