/*
 * Shows a short toast at the top of the screen, full width and 48 dp below the top edge. Its view
 * is white text with 12 dp padding on the colour of the given type. Sizes are converted with the
 * screen density; for example, 12 dp at density 2 gives 24 px.
 */
package com.example.scanpack

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

/** 屏幕顶部的提示，按类型着色 */
object TopToast {

    enum class Type(val color: Int) {
        ERROR(Color.parseColor("#D32F2F"))
    }

    fun show(activity: Activity, message: String, type: Type) {
        val density = activity.resources.displayMetrics.density
        val text = TextView(activity).apply {
            this.text = message
            setTextColor(Color.WHITE)
            setBackgroundColor(type.color)
            val pad = (12 * density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        Toast(activity).apply {
            @Suppress("DEPRECATION")
            view = text
            duration = Toast.LENGTH_SHORT
            setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, (48 * density).toInt())
        }.show()
    }
}
