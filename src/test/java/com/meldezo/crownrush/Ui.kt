/*
 * Launches MainActivity, steps the main looper in 16 ms frames, collects the views currently
 * shown, reads their texts, draws a view into a bitmap and clicks buttons by label.
 */
package com.meldezo.crownrush

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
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
fun launch(i: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, i).setup().also { ShadowChoreographer.setPaused(true) }

/**
 * Each call idles the main looper for 16 ms. Because launch paused the choreographer, each step
 * runs exactly one frame.
 */
fun frames(n: Int) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/**
 * Walks the tree depth first, with a parent before its children. ViewGroups are included in the
 * list as well as leaves.
 */
private fun views(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

/**
 * isShown drops hidden views as well as views whose ancestors are hidden.
 */
private fun Activity.shown() = views(window.decorView).filter { it.isShown }

fun Activity.texts() = shown().filterIsInstance<TextView>().map { it.text.toString() }

// What the view shows, drawn into a bitmap (real pixels under @GraphicsMode(NATIVE)).
fun View.render(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

// An exact label first, else the first button whose label starts with s.
fun Activity.press(s: String) {
    // Only buttons now on screen are searched. If none matches, the call throws instead of
    // clicking nothing.
    val bs = shown().filterIsInstance<Button>()
    (bs.firstOrNull { it.text.toString() == s } ?: bs.firstOrNull { it.text.startsWith(s) }
        ?: error("no button \"$s\" on screen")).performClick()
}
