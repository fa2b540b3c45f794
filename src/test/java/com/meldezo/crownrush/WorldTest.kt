/*
 * Tests World directly on a 360 by 640 field. A seeded Random(1) makes spawns repeat from run to
 * run. Each test adds items at the crown and calls step itself, then reads state, events and
 * hearts from the fields. XP is granted through the private addXp, reached by reflection.
 */
package com.meldezo.crownrush

import com.meldezo.crownrush.World.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class WorldTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh World.
     */
    private val w = World(360f, 640f, Random(1))

    // XP only comes in small amounts in play, so a large gain goes straight to the private addXp.
    private fun xp(n: Int) = World::class.java.getDeclaredMethod("addXp", Int::class.java)
        .run { isAccessible = true; invoke(w, n) }

    // Drops an item right on the crown and steps once, so it is caught or hits.
    private fun drop(k: Kind) { w.items.add(World.Item(w.px, w.py, k, 10f, 0f)); w.step(0.001f) }

    @Test fun oneLargeXpGainGrantsSeveralLevels() {
        // The thresholds are 10, 14 and 18 for levels 2, 3 and 4, and 3 XP is left over. Each
        // level gained queues one pending pick and logs event 6.
        xp(10 + 14 + 18 + 3)
        assertEquals(4, w.level); assertEquals(3, w.xp); assertEquals(3, w.pendingLevelUps)
        assertEquals(listOf(6, 6, 6), w.events)
    }

    @Test fun levelFiveStartsStormAndLevelTenStartsBossCancellingIt() {
        // 64 XP reaches level 5, which sets a storm of 9.
        xp(10 + 14 + 18 + 22)
        assertEquals(9f, w.storm); assertTrue(8 in w.events)
        w.events.clear()
        // 170 more XP reaches level 10. The boss timer is set and the running storm is zeroed.
        xp(26 + 30 + 34 + 38 + 42)
        assertEquals(10, w.level); assertEquals(15f, w.boss); assertEquals(0f, w.storm)
        assertTrue(10 in w.events); assertFalse(8 in w.events)
    }

    @Test fun stormThatRunsOutPaysAndCountsAsSurvived() {
        xp(64)
        w.step(9.01f)   // whatever spawns falls past the bottom in this step
        // A storm that runs out pays 25 gold and adds one storm survived.
        assertEquals(25, w.gold); assertEquals(1, w.stormsSurvived)
    }

    @Test fun chooseCapsAtFiveAndHeartRaisesMaxHearts() {
        // Six picks of one power stop at level 5.
        repeat(6) { w.choose(Power.MAGNET) }
        assertEquals(5, w.lvl(Power.MAGNET))
        w.choose(Power.HEART)
        // HEART raises both the maximum and the current hearts from 3 to 4.
        assertEquals(4, w.maxHearts); assertEquals(4, w.hearts)
    }

    @Test fun offersLeaveOutMaxedPowers() {
        for (p in Power.values()) if (p != Power.SLOW) repeat(5) { w.choose(p) }
        // SLOW is the only power not maxed, so it is the only offer.
        assertEquals(listOf(Power.SLOW), w.offers())
    }

    @Test fun hitsGoThroughShieldThenHeartsUntilDeath() {
        drop(Kind.SHIELD); drop(Kind.BOMB)
        // The shield takes the first bomb and hearts stay at 3. Event 4 marks the block.
        assertFalse(w.shield); assertEquals(3, w.hearts); assertTrue(4 in w.events)
        drop(Kind.BOMB)   // still invulnerable from the block
        assertEquals(3, w.hearts)
        // Zeroing invuln lets two more bombs through, taking hearts from 3 down to 1.
        repeat(2) { w.invuln = 0f; drop(Kind.BOMB) }
        assertEquals(1, w.hearts); assertTrue(w.alive)
        w.invuln = 0f; drop(Kind.ZIG)
        assertFalse(w.alive); assertEquals(listOf(5), w.events)
    }

    @Test fun reviveRestoresHeartsAndClearsHazards() {
        w.choose(Power.HEART)
        // Four bombs use up the four hearts left after HEART.
        repeat(4) { w.invuln = 0f; drop(Kind.BOMB) }
        w.items.add(World.Item(50f, 50f, Kind.MINI, 10f, 0f)); w.items.add(World.Item(90f, 50f, Kind.COIN, 10f, 0f))
        w.revive(true)
        // revive(true) restores all 4 hearts and removes the MINI at y 50, while the COIN stays.
        assertTrue(w.alive); assertEquals(4, w.hearts); assertEquals(listOf(Kind.COIN), w.items.filter { it.y == 50f }.map { it.kind })
        w.revive(false)
        assertEquals(1, w.hearts)
    }
}
