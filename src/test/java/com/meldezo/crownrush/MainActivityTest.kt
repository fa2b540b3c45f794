/*
 * Plays the app end to end under Robolectric on a 360 by 640 dp screen. Each test launches through
 * launch(), presses buttons by label and reads every shown text, then checks the GameView and its
 * World. restart() launches a second activity in the same test, so anything it still shows, such
 * as the bank, the crown or the mission tier, must have been stored by the first. The drop and die
 * helpers put items on the crown directly instead of waiting for spawns.
 */
package com.meldezo.crownrush

import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import com.meldezo.crownrush.World.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    // Puts n items on the crown and runs a frame, so they are caught (or hit) as in play.
    private fun World.drop(k: Kind, n: Int = 1) { repeat(n) { items.add(World.Item(px, py, k, w * 0.04f, 0f)) }; frames(1) }
    /**
     * invuln is zeroed before each bomb so that every drop costs a heart, and the loop ends only
     * once alive turns false.
     */
    private fun World.die() { while (alive) { invuln = 0f; drop(Kind.BOMB) } }
    private fun restart() = launch().get()

    @Test fun launcherStartsAGameThatRunsAndFollowsTouch() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent must name MainActivity, so the game starts from the home screen.
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        val a = launch(i).get()
        // Ten 16 ms frames give the run time to pass the 0.1 checked below, and the Play button
        // must be gone once the run starts.
        a.press("Play"); frames(10)
        val g = a.gameView; val w = g.world
        assertTrue(g.running); assertTrue(w.time > 0.1f); assertFalse("Play" in a.texts())
        // A single ACTION_DOWN at a fifth of the width and the crown's own height. After 30 frames
        // the crown's x must be within 2 px of the touch.
        g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w.w * 0.2f, w.py, 0))
        frames(30)
        assertEquals(w.w * 0.2f, w.px, 2f)
    }

    /**
     * NATIVE graphics mode makes render() return real pixels, so colours can be read back.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun startScreenDrawsTheCrownOpaqueAndPopsFade() {
        val g = launch().get().gameView; val w = g.world
        val bm = g.render()
        // The band under the crown's gem: near CROWNS[0].lo, far brighter than the dark backdrop.
        assertTrue(Color.red(bm.getPixel(w.px.toInt(), (w.py + w.pr * 0.8f).toInt())) > 0x90)
        // Brightest red around a "+8" pop: GOLD's 0xF4 at full life, well below it once faded.
        fun peak(life: Float): Int { w.pops.clear(); w.pops.add(World.Pop("+8", w.w / 2, w.h / 2, life, World.GOLD, true))
            // u is a tenth of the world width. The search box runs u to each side of the centre,
            // and from u above it to u/4 below it.
            val b = g.render(); val u = (w.w / 10).toInt()
            return (-u until u).maxOf { x -> (-u until u / 4).maxOf { y -> Color.red(b.getPixel(b.width / 2 + x, b.height / 2 + y)) } } }
        // The same pop is drawn at life 1 and at life 0.2, so the lower peak shows that a fading
        // pop gets dimmer.
        assertTrue(peak(1f) > 0xE0); assertTrue(peak(0.2f) < 0xC0)
    }

    @Test fun levelUpPausesForAPowerPickThenResumes() {
        val a = launch().get(); a.press("Play")
        val w = a.gameView.world
        w.drop(Kind.GEM, 3)   // 12 XP: level 2
        assertFalse(a.gameView.running); assertTrue("Level 2" in a.texts())
        // Offered powers are found by a label that begins with icon, title and "Lv 1". Exactly
        // three must be offered.
        val offered = Power.values().filter { p -> a.texts().any { it.startsWith("${p.icon} ${p.title}  Lv 1") } }
        assertEquals(3, offered.size)
        // The icon alone is not a full label, so press falls back to the first button whose label
        // starts with it.
        a.press(offered[0].icon)
        assertEquals(1, w.lvl(offered[0])); assertTrue(a.gameView.running); assertFalse("Level 2" in a.texts())
    }

    @Test fun pauseStopsTheRunAndResumeRestartsItUnlessAPanelIsOpen() {
        val c = launch(); val a = c.get(); a.press("Play")
        c.pause(); assertFalse(a.gameView.running)
        c.resume(); assertTrue(a.gameView.running)
        a.gameView.world.drop(Kind.GEM, 3)
        // The three gems open the level-up panel. With that panel open, pause followed by resume
        // leaves the run stopped.
        c.pause(); c.resume(); assertFalse(a.gameView.running)
        a.gameView.layout(0, 0, 300, 500)   // a resize while paused keeps the run
        // The level is still 2, so the layout kept the same World instead of starting a new run.
        assertEquals(2, a.gameView.world.level)
    }

    @Test fun gameOverRevivesWithAllHeartsThenOneThenNoMore() {
        val a = launch().get(); a.press("Play")
        val w = a.gameView.world
        w.die()
        // The game view keeps running under the game-over panel.
        assertTrue("Game over" in a.texts()); assertTrue(a.gameView.running)
        a.press("Revive")
        assertTrue(w.alive); assertEquals(3, w.hearts); assertFalse("Game over" in a.texts())
        // The second revive gives back only one heart. After the third death, no Revive button is
        // offered.
        w.die(); a.press("Revive")
        assertEquals(1, w.hearts)
        w.die()
        assertTrue("Game over" in a.texts()); assertFalse("Revive" in a.texts())
        a.press("Menu")
        assertTrue("Play" in a.texts()); assertFalse(a.gameView.running)
    }

    @Test fun runGoldIsBankedOnceAndKeptAcrossRestarts() {
        val a = launch().get(); a.press("Play")
        val w = a.gameView.world
        repeat(5) { w.drop(Kind.COIN) }
        w.die()
        assertEquals(5, a.gameView.bank); assertTrue("Bank 5 gold" in a.texts())
        a.press("Revive"); repeat(2) { w.drop(Kind.COIN) }; w.die()
        // The total is 7, not 12. The second death adds only the 2 coins caught since the revive,
        // so gold banked at the first death is not counted again.
        assertEquals(7, a.gameView.bank)
        val b = restart()
        // The second launch reads the bank back at 7. The star count stays 0 because no mission
        // was completed.
        assertEquals(7, b.gameView.bank); assertTrue("Bank 7 gold   ★ 0" in b.texts())
    }

    @Test fun missionCompletesWithBannerRewardAndNextTier() {
        val a = launch().get()
        // The first tier of the gem mission is shown on the menu before any run.
        assertTrue("Catch 3 gems in one run  +20 gold 1★" in a.texts())
        a.press("Play"); a.gameView.world.drop(Kind.GEM, 3)
        assertEquals("Catch 3 gems in one run", a.gameView.banner); assertEquals(20, a.gameView.bank)
        val b = restart()
        // After the first tier is completed, the next launch shows the next tier with a higher
        // target and reward. The stored bank holds 20 and one star.
        assertTrue("Catch 5 gems in one run  +40 gold 2★" in b.texts()); assertTrue("Bank 20 gold   ★ 1" in b.texts())
    }

    @Test fun crownIsBoughtPutInUseAndKept() {
        // commit() writes the seeded bank of 450 synchronously, so the activity reads it at
        // launch. Buying Ruby leaves 50, so Ruby costs 400.
        RuntimeEnvironment.getApplication().getSharedPreferences("crownrush", 0).edit().putInt("bank", 450).commit()
        val a = launch().get(); a.press("Shop"); a.press("Ruby")
        assertEquals(50, a.gameView.bank); assertEquals("ruby", a.gameView.crown.id)
        assertTrue("Ruby   in use" in a.texts())
        val b = restart()
        assertEquals("ruby", b.gameView.crown.id); assertEquals(50, b.gameView.bank)
        // Going back to an owned crown costs nothing: the bank stays 50 and Ruby is then listed as
        // owned.
        b.press("Shop"); b.press("Classic Gold")
        assertEquals("gold", b.gameView.crown.id); assertEquals(50, b.gameView.bank); assertTrue("Ruby   owned" in b.texts())
    }

    @Test fun crownTheBankCannotPayForIsNotBought() {
        // With an empty bank, Emerald's price of 1200 is the whole shortfall shown.
        val a = launch().get(); a.press("Shop"); a.press("Emerald")
        assertEquals(0, a.gameView.bank); assertEquals("gold", a.gameView.crown.id)
        assertTrue("1200 more gold needed" in a.texts()); assertTrue("Emerald   1200" in a.texts())
    }

    @Test fun adCardOpensItsUrlAndTheNextMenuShowsTheNextAd() {
        val a = launch().get()
        a.press(HOUSE_ADS[0].cta)
        // Robolectric records the started activity instead of opening it, so its action and URL
        // can be checked.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action); assertEquals(HOUSE_ADS[0].url, i.dataString)
        // Leaving the menu and coming back shows the next ad in the list instead of the first.
        a.press("Shop"); a.press("Back")
        assertTrue(HOUSE_ADS[1].name in a.texts()); assertFalse(HOUSE_ADS[0].name in a.texts())
    }
}
