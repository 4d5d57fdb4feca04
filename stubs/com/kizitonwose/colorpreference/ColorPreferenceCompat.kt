// Stand-in for the ColorPreference library (com.kizitonwose.colorpreference), which no registry
// here serves: a preference that lets the user pick a colour and stores it as an int under its key.
package com.kizitonwose.colorpreference

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

class ColorPreferenceCompat(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    private val names = arrayOf("Grey", "White", "Black", "Dark Grey", "Blue", "Red", "Green", "Orange")
    private val colors = arrayOf("#757575", "#fafafa", "#000000", "#222222", "#8ebcf5", "#e53935", "#43a047", "#fb8c00")

    override fun onClick() {
        AlertDialog.Builder(context).setTitle(title).setItems(names) { _, which ->
            val color = Color.parseColor(colors[which])
            if (callChangeListener(color)) {
                persistInt(color)
                summary = names[which]
            }
        }.show()
    }
}
