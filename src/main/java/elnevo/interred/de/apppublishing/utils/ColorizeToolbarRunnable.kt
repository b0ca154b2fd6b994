/*
 * When run, applies the colour filter to the compound drawable at index k of a toolbar action item
 * view; the cast fails unless innerView is an ActionMenuItemView.
 */
package elnevo.interred.de.apppublishing.utils

import android.graphics.PorterDuffColorFilter
import android.view.View
import androidx.appcompat.view.menu.ActionMenuItemView

internal class ColorizeToolbarRunnable(private val innerView: View, private val k: Int, private val colorFilter: PorterDuffColorFilter) : Runnable {
    override fun run() {
        val drawable = (innerView as ActionMenuItemView).compoundDrawables[k]
        drawable.colorFilter = colorFilter
    }
}
