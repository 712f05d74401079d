/*
 * A ViewPager whose swiping can be turned off through locked. While it is locked, both touch
 * handlers return false without calling the ViewPager code. While it is unlocked, an
 * IllegalArgumentException from intercepting is reported and treated as "not intercepted".
 */
package net.galnoren.android.tweecha2

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

import net.galnoren.android.tweecha.core.ErrorReporter

class PhotoViewPager : ViewPager {

    /**
     * Read on every touch event, so changes apply from the next event.
     */
    var locked = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (!locked) {
            try {
                super.onInterceptTouchEvent(ev)
            } catch (e: IllegalArgumentException) {
                // Report and ignore errors raised while intercepting touch events.
                ErrorReporter.report(e)
                false
            }

        } else {
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (!locked) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

}
