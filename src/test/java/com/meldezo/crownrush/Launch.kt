/*
 * Screenshots the app after each button press named in the -Dpress property, running -Dseconds of
 * frames in between, using the launch, frames, press and render helpers shared with the tests.
 */
package com.meldezo.crownrush

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app on a phone-sized screen: mvn -q test -Dtest=Launch -Dpress=Play -Dseconds=2.
 * Presses the buttons named in -Dpress in order, runs -Dseconds of frames after each and writes
 * each screen to target/screen-N.png. The name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun run() {
        val a = launch().get()
        // Sixty frames per second: -Dseconds=2 gives 120 frames. A value that is not a number
        // throws here.
        val n = (System.getProperty("seconds", "1").toFloat() * 60).toInt()
        val presses = System.getProperty("press", "").split(',').filter { it.isNotBlank() }
        // The range includes presses.size, so there is one screenshot more than there are presses,
        // and screen-0 is the screen at launch.
        for (i in 0..presses.size) {
            if (i > 0) { a.press(presses[i - 1]); frames(n) }
            val f = File("target/screen-$i.png")
            // The decor view is drawn whole, so buttons and panels over the game view appear too.
            f.outputStream().use { a.window.decorView.render().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(f.absolutePath)
        }
    }
}
