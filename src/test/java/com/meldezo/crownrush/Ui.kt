package com.meldezo.crownrush

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// Drives the app as a player would under Robolectric; shared by the tests and Launch.

// The frame callback re-posts itself, so the choreographer is paused and stepped one frame a call.
fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { ShadowChoreographer.setPaused(true) }

fun frames(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

private fun views(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

fun Activity.texts() = views(window.decorView).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

// An exact label first, else the first button whose label starts with s.
fun Activity.press(s: String) {
    val bs = views(window.decorView).filter { it.isShown }.filterIsInstance<Button>()
    (bs.firstOrNull { it.text.toString() == s } ?: bs.firstOrNull { it.text.startsWith(s) }
        ?: error("no button \"$s\" on screen")).performClick()
}
