package com.meldezo.crownrush

import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

// Keep the game's UI out from behind the phone's status/navigation bars and the notch.
fun View.padForSystemBars() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, ins ->
        val types = WindowInsetsCompat.Type.systemBars() or
            WindowInsetsCompat.Type.displayCutout() or
            (if (Build.VERSION.SDK_INT >= 35) WindowInsetsCompat.Type.ime() else 0)
        val s = ins.getInsets(types)
        v.setPadding(s.left, s.top, s.right, s.bottom)
        // CONSUMED stops children from receiving these insets and padding for them a second time.
        WindowInsetsCompat.CONSUMED
    }
    // Forces an inset pass now, so the listener runs without waiting for the next dispatch.
    ViewCompat.requestApplyInsets(this)
    if (this is ViewGroup) holdInitialFocus()
}

// The container takes focus itself before any child, so no child starts out focused.
fun ViewGroup.holdInitialFocus() {
    isFocusable = true
    isFocusableInTouchMode = true
    descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
    requestFocus()
}
