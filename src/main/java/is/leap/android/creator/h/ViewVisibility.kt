/*
 * Kotlin View extensions for visibility; the setters write only when the state differs and return
 * the view for chaining.
 */
@file:JvmName("ViewVisibilityKt")

package `is`.leap.android.creator.h

import android.view.View

fun View.setGone(): View {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }

    return this
}

/**
 * True for both INVISIBLE and GONE.
 */
fun View.isNotVisible(): Boolean = visibility != View.VISIBLE

fun View.isVisible(): Boolean = visibility == View.VISIBLE

fun View.setVisible(): View {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }

    return this
}
